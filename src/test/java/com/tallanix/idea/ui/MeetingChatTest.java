/*
 * Exercises the meeting chat with the test user Ann and a second member Bob, who is driven
 * directly from the test and whose received events are read back through heard(). The tests send
 * text, an album image and dictated text, tag and untag one of Bob's messages, open the details
 * screen to share and copy the meeting's ID and password, and pull the chat down to page in
 * earlier messages. Rows are read through the adapter rather than from the screen.
 */
package com.tallanix.idea.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallanix.idea.R;
import com.tallanix.idea.StandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/** The meeting chat and the details screen it opens. */
public class MeetingChatTest extends MeetingTestBase {

    private static ListView list(Activity chat) {
        return chat.findViewById(R.id.listView);
    }

    /** The chat's row at the position, as the list draws it. */
    private static View row(Activity chat, int position) {
        ListView list = list(chat);
        // Passing a null convertView makes the adapter build a new row from its data, so positions
        // that are off screen can still be read.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        // Trimmed, so padding around a name or message does not affect the comparison.
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void chatWithTextImageAndDictation() throws Exception {
        logIn("Ann");
        MeetingChatActivity chat = createMeeting("周会", "p1");
        Member bob = Member.register("Bob");
        bob.join(meetingId(chat), "p1");
        StandIn.idleUntil(() -> chat.findViewById(R.id.meetingStatusTV).getVisibility() == View.VISIBLE);
        assertEquals("Bob加入会议", ((TextView) chat.findViewById(R.id.meetingStatusTV)).getText().toString());

        say(chat, "先看进度");
        StandIn.idleUntil(() -> list(chat).getCount() == 1);
        bob.send(meetingId(chat), "好的");
        StandIn.idleUntil(() -> list(chat).getCount() == 2);
        assertEquals("Ann", text(row(chat, 0), R.id.nameTV));
        assertEquals("先看进度", text(row(chat, 0), R.id.contentTV));
        assertEquals("Bob", text(row(chat, 1), R.id.nameTV));
        assertEquals("好的", text(row(chat, 1), R.id.contentTV));
        // Bob hears both messages, his own included: index 0 carries Ann's user and index 1
        // carries his own text.
        StandIn.idleUntil(() -> bob.heard("conf_user_message").size() == 2);
        assertEquals("Ann", bob.heard("conf_user_message").get(0).getJSONObject("user").getString("user_conf_name"));
        assertEquals("好的", bob.heard("conf_user_message").get(1).getJSONObject("info").getString("msg_data"));

        // Two spaces count as an empty message and are refused with a toast.
        say(chat, "  ");
        assertEquals("您不能发送空消息", ShadowToast.getTextOfLatestToast());

        File picture = new File(chat.getCacheDir(), "whiteboard.png");
        // A new TYPE_INT_RGB image is all black; the chat only needs some readable image file.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
        click(chat, R.id.plusView);
        click(chat, R.id.ideaMoreChooseImageIV);
        // The picker was started for a result, so receiveResult can answer it with the picture's
        // file URI.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        StandIn.idleUntil(() -> list(chat).getCount() == 3);
        assertEquals(View.VISIBLE, row(chat, 2).findViewById(R.id.contentIV).getVisibility());
        // Bob's third message event carries the URL of the uploaded image, and reading a non-empty
        // body from it shows the upload landed.
        String url = bob.heard("conf_user_message").get(2).getJSONObject("info").getString("msg_file");
        assertTrue(url, url.startsWith("http://images.example/IMG_"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }

        willHear("明天 交 报告");
        // Granting RECORD_AUDIO first lets dictation start without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(chat, R.id.plusView);
        click(chat, R.id.ideaMoreVoiceIV);
        StandIn.idleUntil(() -> chat.findViewById(R.id.ideaInputView).getVisibility() == View.VISIBLE);
        // Dictation returns "明天 交 报告", and the input holds it with the spaces removed.
        assertEquals("明天交报告", ((TextView) chat.findViewById(R.id.ideaInputET)).getText().toString());
    }

    @Test
    public void tagAMessage() throws Exception {
        logIn("Ann");
        MeetingChatActivity chat = createMeeting("周会", "p1");
        Member bob = Member.register("Bob");
        bob.join(meetingId(chat), "p1");
        bob.send(meetingId(chat), "下周上线");
        StandIn.idleUntil(() -> list(chat).getCount() == 1);

        // A tap on the vote area tags the message: Bob hears msg_tag "1", the icon becomes
        // icon_zaned, and the meeting's tag records hold exactly this message.
        row(chat, 0).findViewById(R.id.voteFL).performClick();
        StandIn.idleUntil(() -> !bob.heard("conf_user_tag").isEmpty());
        assertEquals("1", bob.heard("conf_user_tag").get(0).getJSONObject("info").getString("msg_tag"));
        // Runs pending main-looper work before the row's icon is read.
        idle();
        assertEquals(R.mipmap.icon_zaned, shadowOf(((ImageView) row(chat, 0).findViewById(R.id.voteIV)).getDrawable()).getCreatedFromResId());
        JSONArray tagged = bob.get("conference_tag_records/" + meetingId(chat) + "/0/10000").getJSONArray("conference_records");
        assertEquals(1, tagged.length());
        assertEquals("下周上线", tagged.getJSONObject(0).getString("msg_data"));

        // A second tap removes the tag: a second tag event arrives, the icon goes back to
        // icon_zan, and the tag records are empty.
        row(chat, 0).findViewById(R.id.voteFL).performClick();
        StandIn.idleUntil(() -> bob.heard("conf_user_tag").size() == 2);
        idle();
        assertEquals(R.mipmap.icon_zan, shadowOf(((ImageView) row(chat, 0).findViewById(R.id.voteIV)).getDrawable()).getCreatedFromResId());
        assertEquals(0, bob.get("conference_tag_records/" + meetingId(chat) + "/0/10000").getJSONArray("conference_records").length());
    }

    @Test
    public void meetingDetailsInviteAndCopy() throws Exception {
        logIn("Ann");
        MeetingChatActivity chat = createMeeting("周会", "p1");
        Member bob = Member.register("Bob");
        bob.join(meetingId(chat), "p1");
        String shortName = chat.getIntent().getStringExtra("NMI_MEETING_SHORT_EXTRA");

        rightIcon(chat).performClick();
        MeetingDetailActivity detail = (MeetingDetailActivity) next(chat).get();
        settle();
        assertEquals(shortName, ((TextView) detail.findViewById(R.id.idTV)).getText().toString());
        GridView grid = detail.findViewById(R.id.gridView);
        // Ann created the meeting and Bob joined it, so the grid shows two members in that order.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Ann", text(grid.getAdapter().getView(0, null, grid), R.id.nameTV));
        assertEquals("Bob", text(grid.getAdapter().getView(1, null, grid), R.id.nameTV));

        // Menu item 0 shares and item 1 copies; both use the same text, built from the short name
        // and the password p1.
        pickMenu(detail, 0);
        Intent invite = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("会议ID: " + shortName + " -- 会议密码: p1", invite.getStringExtra(Intent.EXTRA_TEXT));
        pickMenu(detail, 1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("会议ID: " + shortName + " -- 会议密码: p1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("信息复制完毕", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Scrolls the chat to its top and pulls it down, as the user asks for earlier messages. The
     * spinner tells of the pull when its animation, drawn frame by frame, ends.
     */
    private static void pullDown(Activity chat) {
        // Real view animations must run for the spinner to report the pull; turning them off
        // afterwards restores this static setting for the code that follows.
        ShadowView.setUseRealViewAnimations(true);
        list(chat).setSelection(0);
        frames(chat);
        View swipe = chat.findViewById(R.id.swipeRL);
        long time = SystemClock.uptimeMillis();
        // The finger goes down at y 50, moves in 40-pixel steps from 60 to 1180, 29 moves each
        // stamped y milliseconds after the down, and lifts at 1200 after 1300 ms.
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 1200; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 1300, MotionEvent.ACTION_UP, 100, 1200, 0));
        frames(chat);
        ShadowView.setUseRealViewAnimations(false);
    }

    @Test
    public void pullingDownLoadsEarlierMessagesOnceEach() throws Exception {
        Member bob = Member.register("Bob");
        JSONObject meeting = bob.open("周会", "p1");
        String id = meeting.getString("conference_id");
        // Bob sends twelve messages before Ann joins, so they exist only as history.
        for (int i = 1; i <= 12; i++) {
            bob.send(id, "第" + i + "条");
        }
        logIn("Ann");
        MeetingChatActivity chat = joinMeeting(meeting.getString("short_name"), "p1");
        StandIn.idleUntil(() -> bob.count("conference_users/" + id, "conference_users") == 2);
        bob.send(id, "第13条");
        // After joining, only the 13th message, sent once both users are in, is in the list.
        StandIn.idleUntil(() -> list(chat).getCount() == 1);

        pullDown(chat);
        // The first pull adds ten earlier messages, so the list holds 11; the second pull brings
        // the last two.
        StandIn.idleUntil(() -> list(chat).getCount() == 11);
        pullDown(chat);
        StandIn.idleUntil(() -> list(chat).getCount() >= 13);
        pullDown(chat);
        // A third pull has nothing older to load; after a pause the list must still hold exactly
        // 13 rows.
        Thread.sleep(500);
        idle();
        assertEquals(13, list(chat).getCount());
        // Every message appears once, oldest first, all from Bob.
        for (int i = 0; i < 13; i++) {
            assertEquals("第" + (i + 1) + "条", text(row(chat, i), R.id.contentTV));
            assertEquals("Bob", text(row(chat, i), R.id.nameTV));
        }
    }
}
