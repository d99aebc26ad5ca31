/*
 * Drives the tidy-up screen that follows a meeting's end, both through the app's views and through
 * Member accounts that call the server directly. Helpers find the list of ideas and the cards and
 * plus buttons of the circle, and play a drag and drop. cards() reads back what the server saved,
 * so each test can check the layout that was stored. That layout is carried by pre_pointer: a card
 * in the circle points at its parent, which is the article id at the top level, and a card left in
 * the list points at -1. The tests cover the admin tidying a document, a document that cannot
 * load, and another member reading the finished one.
 */
package com.tallanix.idea.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tallanix.idea.R;
import com.tallanix.idea.StandIn;
import com.tallanix.idea.utils.circle.TagInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Ending a meeting, and its document, tidied by the admin and read by the other member. */
public class MeetingTidyUpTest extends MeetingTestBase {

    private static RecyclerView ideas(Activity tidy) {
        return tidy.findViewById(R.id.ideaLV);
    }

    /** The circle's first plus button, or the card that shows the text. */
    private static View inCircle(Activity tidy, String text) {
        // Each child is cast to TagInfo before it is matched, so a child without that tag ends the
        // search with an exception rather than being skipped.
        ViewGroup circle = tidy.findViewById(R.id.ideaMindView);
        for (int i = 0; i < circle.getChildCount(); i++) {
            View child = circle.getChildAt(i);
            // The ternary binds looser than &&, so a null text picks the first plus, and any other
            // text picks the first non-plus card whose text contains it; a later card with the
            // same text is never reached.
            if (text == null ? ((TagInfo) child.getTag()).isPlus : !((TagInfo) child.getTag()).isPlus
                    && ShadowView.innerText(child).contains(text)) {
                return child;
            }
        }
        // Failing here makes a missing card or plus fail the test at the lookup, not at a later
        // null.
        throw new AssertionError("not in the circle: " + text);
    }

    /** The list idea at the position. */
    private static View listed(Activity tidy, int position) {
        // Frames run first because a view holder exists only for laid-out positions; without them
        // findViewHolderForAdapterPosition can return null.
        frames(tidy);
        return ideas(tidy).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rl_content);
    }

    /** Long-presses a view and drops what it drags on the target at its middle, or on a plus of the circle. */
    private static void drag(Activity tidy, View source, View target) {
        source.performLongClick();
        // The long press starts the drag, and its clip is read back so every played event carries
        // the same clip the press put up.
        ClipData data = ShadowWindowManagerGlobal.getLastDragClipData();
        // The plus is looked up even when the drop goes to the list, so the circle must hold a
        // plus in every call or inCircle throws.
        View plus = inCircle(tidy, null);
        // On the list the drop lands at its middle, e.g. (540, 960) for a 1080 by 1920 list; on
        // the circle it lands at the plus's centre, from the plus's left and top in its parent,
        // which is the circle itself.
        float x = target instanceof RecyclerView ? target.getWidth() / 2f : plus.getLeft() + plus.getWidth() / 2f;
        float y = target instanceof RecyclerView ? target.getHeight() / 2f : plus.getTop() + plus.getHeight() / 2f;
        // The events go in the order a real drag sends them: start, one move, then the drop.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP}) {
            target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                    .setClipDescription(data.getDescription()).setClipData(data).build());
        }
        idle();
    }

    /** The cards the stand-in keeps for the meeting's document, by content. */
    private static Map<String, JSONObject> cards(Member member, String meetingId) throws Exception {
        // Cards are listed under the article's id, so the document info has to be read first.
        JSONObject article = member.get("getconfdocInfo/" + meetingId).getJSONObject("article");
        JSONArray list = member.get("getconfdoccards/" + article.getString("article_id") + "/" + meetingId + "/0/10000").getJSONArray("cards");
        Map<String, JSONObject> cards = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            // Cards are keyed by content, so two cards with one text would leave only the later in
            // the map; each test keeps the texts distinct.
            cards.put(list.getJSONObject(i).getString("content"), list.getJSONObject(i));
        }
        return cards;
    }

    @Test
    public void endTheMeetingAndTidyItsDocument() throws Exception {
        // Ann creates and runs the meeting through the app; Bob joins over the socket and posts
        // three messages.
        logIn("Ann");
        MeetingChatActivity chat = createMeeting("周会", "p1");
        String id = meetingId(chat);
        Member bob = Member.register("Bob");
        bob.join(id, "p1");
        for (String text : new String[]{"要点一", "闲聊", "要点二"}) {
            bob.send(id, text);
        }
        // Records 1 and 3 are tagged; the later checks find cards for the first and third messages
        // only, so the middle one stays out of the document.
        for (String index : new String[]{"1", "3"}) {
            bob.call("conference_msg_tag", new JSONObject().put("conference_id", id).put("record_idx", index).put("tag", 1));
        }

        // As admin, exiting asks for confirmation, and its positive button ends the meeting and
        // opens the tidy-up screen in place of the chat.
        click(chat, R.id.exitView);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeetingTidyUpActivity tidy = (MeetingTidyUpActivity) next(chat).get();
        assertTrue(chat.isFinishing());
        // Bob's socket closing shows the end of the meeting reached the other members.
        StandIn.idleUntil(bob.socket::isClosed);
        settle();
        // State "0" marks the ended meeting, where createAMeeting sees "1" for an open one; index
        // 0 is Ann's only meeting.
        assertEquals("0", me.get("get_conference_list/0/10000").getJSONArray("conference_List").getJSONObject(0).getString("state"));
        // The two tagged messages show up both as list ideas and as server cards, under a document
        // named after the meeting.
        assertEquals(2, ideas(tidy).getAdapter().getItemCount());
        assertEquals("周会", bob.get("getconfdocInfo/" + id).getJSONObject("article").getString("article_name"));
        assertEquals(2, cards(bob, id).size());

        // Dropping the first list idea on the circle takes it out of the list, 2 to 1; a card
        // typed through the plus is then dragged the other way, 1 back to 2.
        drag(tidy, listed(tidy, 0), tidy.findViewById(R.id.ideaMindView));
        assertEquals(1, ideas(tidy).getAdapter().getItemCount());
        inCircle(tidy, null).performClick();
        say(tidy, "下周发布");
        drag(tidy, inCircle(tidy, "下周发布"), ideas(tidy));
        assertEquals(2, ideas(tidy).getAdapter().getItemCount());

        click(tidy, R.id.doneITV);
        // The cards are read only once the screen has finished after Done.
        StandIn.idleUntil(tidy::isFinishing);
        Map<String, JSONObject> cards = cards(bob, id);
        assertEquals(3, cards.size());
        String article = bob.get("getconfdocInfo/" + id).getJSONObject("article").getString("article_id");
        // Worked result: the card dropped into the circle's top level points at the article id,
        // and both cards in the list, one tagged and one typed, point at -1; the typed card makes
        // three in all.
        assertEquals(article, cards.get("要点一").getString("pre_pointer"));
        assertEquals("-1", cards.get("要点二").getString("pre_pointer"));
        assertEquals("-1", cards.get("下周发布").getString("pre_pointer"));
    }

    /** Taps the meetings list's row at the position and opens the screen it starts. */
    private static Activity tapRow(MeetingsActivity meetings, int position) throws Exception {
        // Frames lay out the rows so the holder at the position exists.
        frames(meetings);
        View row = ((RecyclerView) meetings.findViewById(R.id.ideaMeetingLV)).findViewHolderForAdapterPosition(position)
                .itemView.findViewById(R.id.docTitleTV);
        // The click listener may sit on an ancestor of the title, so the loop climbs to the first
        // view that has one; a row with none anywhere above it fails once the climb leaves the
        // views.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Activity opened = next(meetings).get();
        // Waiting out the spinner lets the opened screen finish loading before the caller checks
        // it.
        settle();
        return opened;
    }

    @Test
    public void aMeetingDocumentThatCanNotBeLoadedClosesItsScreen() throws Exception {
        logIn("Ann");
        // The meeting is opened and closed over HTTP, so the list shows one ended meeting at row
        // 0.
        String id = me.open("周会", "p1").getString("conference_id");
        me.call("conference_close", new JSONObject().put("conference_id", id));
        MeetingsActivity meetings = Robolectric.buildActivity(MeetingsActivity.class).setup().get();
        settle();
        // The server has ended this login meanwhile, and there is no copy on the phone.
        me.call("user/logout", new JSONObject());

        Activity tidy = tapRow(meetings, 0);
        // With the login gone the document cannot load, and the screen is expected to finish by
        // itself.
        StandIn.idleUntil(tidy::isFinishing);
    }

    @Test
    public void readTheFinishedMeetingAsTheOtherMember() throws Exception {
        // Bob owns this meeting, so Ann is an ordinary member when she reads it later.
        Member bob = Member.register("Bob");
        JSONObject meeting = bob.open("周会", "p1");
        String id = meeting.getString("conference_id");
        bob.join(id, "p1");
        logIn("Ann");
        MeetingChatActivity chat = joinMeeting(meeting.getString("short_name"), "p1");
        // Ann's join by short name has landed once the server lists two users; only then does she
        // post.
        StandIn.idleUntil(() -> bob.count("conference_users/" + id, "conference_users") == 2);
        say(chat, "我的想法");
        bob.send(id, "要点");
        bob.call("conference_close", new JSONObject().put("conference_id", id));
        // Closing the meeting over HTTP ends Ann's chat, which finishes and shows the toast
        // checked below.
        StandIn.idleUntil(chat::isFinishing);
        assertEquals("会议已结束，创建人将对会议内容进行整理，稍后可在多人会议中查看结果", ShadowToast.getTextOfLatestToast());

        MeetingsActivity meetings = Robolectric.buildActivity(MeetingsActivity.class).setup().get();
        settle();
        // Before any document exists, the row opens a screen that closes itself with a toast.
        Activity early = tapRow(meetings, 0);
        StandIn.idleUntil(early::isFinishing);
        assertEquals("当前会议没有生成文档，请耐心等待管理员进行整理", ShadowToast.getTextOfLatestToast());

        // Bob's app makes the document: an idea with a nested one in the circle, one left in the list.
        JSONObject article = new JSONObject().put("article_id", "5000").put("article_name", "周会纪要").put("conference_id", id)
                .put("version", 1).put("created_at", "2024/05/01 10:00").put("updated_at", "2024/05/01 10:00").put("is_del", 0);
        JSONArray cards = new JSONArray();
        // Each row is card id, pre_pointer, content: 5001 points at the article 5000 and so sits
        // at the top of the circle, 5002 points at 5001 and nests under it, and 5003 points at -1
        // and stays in the list.
        String[][] made = {{"5001", "5000", "我的想法"}, {"5002", "5001", "细节"}, {"5003", "-1", "要点"}};
        for (String[] card : made) {
            cards.put(new JSONObject().put("card_id", Long.parseLong(card[0])).put("article_id", "5000").put("conference_id", id)
                    .put("pre_pointer", Long.parseLong(card[1])).put("content", card[2]).put("created_at", "2024/05/01 10:00")
                    .put("updated_at", "2024/05/01 10:00").put("is_del", 0));
        }
        // The article and its cards are saved in one call, as Bob's app saves a tidied document.
        bob.call("updatedocs", new JSONObject().put("articles", new JSONArray().put(article)).put("cards", cards));

        MeetingTidyUpActivity tidy = (MeetingTidyUpActivity) tapRow(meetings, 0);
        assertTrue(ShadowView.innerText(tidy.findViewById(R.id.ideaNameTV)).contains("周会纪要"));
        // Only 5003 sits in the list, and Done is hidden for Ann, who did not create the meeting.
        assertEquals(1, ideas(tidy).getAdapter().getItemCount());
        assertEquals(View.GONE, tidy.findViewById(R.id.doneITV).getVisibility());
        View card = inCircle(tidy, "我的想法");
        // Two taps on a card bring up no input, and a tap on the title opens no dialog, so the
        // document cannot be edited here.
        card.performClick();
        card.performClick();
        frames(tidy);
        assertEquals(View.GONE, tidy.findViewById(R.id.ideaInputView).getVisibility());
        // Dialogs are cleared so one shown earlier is not taken for a dialog from the title tap.
        ShadowDialog.reset();
        click(tidy, R.id.ideaNameTV);
        assertNull(ShadowDialog.getLatestDialog());

        click(tidy, R.id.toolLL);
        click(tidy, R.id.historyITV);
        MeetingChatHistoryActivity history = (MeetingChatHistoryActivity) next(tidy).get();
        settle();
        ListView messages = history.findViewById(R.id.listView);
        // History lists both messages in the order sent, each as sender name and text.
        assertEquals(2, messages.getCount());
        for (int i = 0; i < 2; i++) {
            View row = messages.getAdapter().getView(i, null, messages);
            assertEquals(new String[]{"Ann 我的想法", "Bob 要点"}[i], ShadowView.innerText(row.findViewById(R.id.nameTV))
                    + " " + ShadowView.innerText(row.findViewById(R.id.contentTV)));
        }

        click(tidy, R.id.paperITV);
        PaperActivity paper = (PaperActivity) next(tidy).get();
        // The share handler is called directly; the started activity is a chooser whose
        // EXTRA_INTENT holds the share, and its stream's path is a local file.
        paper.onPaperShareClicked(null);
        Intent share = shadowOf(paper).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File text = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The exported text is the title, then the circle as an outline with a nested card
        // indented two spaces behind a bullet; the list card is left out.
        assertEquals("周会纪要\n我的想法\n  • 细节", new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8));

        click(tidy, R.id.ideaMapView);
        MindMapActivity map = (MindMapActivity) next(tidy).get();
        frames(map);
        // The storage permission is granted before the image is shared, and the chooser starts
        // after the call returns, so the test waits for it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        map.onMapShareClicked(null);
        StandIn.idleUntil(() -> shadowOf(map).peekNextStartedActivity() != null);
        share = shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }
}
