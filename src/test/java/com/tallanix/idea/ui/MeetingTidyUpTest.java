package com.tallanix.idea.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallanix.idea.R;
import com.tallanix.idea.StandIn;
import com.tallanix.idea.utils.circle.TagInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.util.HashMap;
import java.util.Map;

/** Ending a meeting, and its document, tidied by the admin and read by the other member. */
public class MeetingTidyUpTest extends MeetingTestBase {

    private static void send(Member member, String meetingId, String text) throws Exception {
        member.call("conference_msg_send", new JSONObject().put("conference_id", meetingId).put("message", text).put("file", ""));
    }

    private static RecyclerView ideas(Activity tidy) {
        return tidy.findViewById(R.id.ideaLV);
    }

    /** The circle's first plus button, or the card that shows the text. */
    private static View inCircle(Activity tidy, String text) {
        ViewGroup circle = tidy.findViewById(R.id.ideaMindView);
        for (int i = 0; i < circle.getChildCount(); i++) {
            View child = circle.getChildAt(i);
            if (text == null ? ((TagInfo) child.getTag()).isPlus : !((TagInfo) child.getTag()).isPlus
                    && ShadowView.innerText(child).contains(text)) {
                return child;
            }
        }
        throw new AssertionError("not in the circle: " + text);
    }

    /** The list idea at the position. */
    private static View listed(Activity tidy, int position) {
        frames(tidy);
        return ideas(tidy).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rl_content);
    }

    /** Long-presses a view and drops what it drags on the target at its middle, or on a plus of the circle. */
    private static void drag(Activity tidy, View source, View target) {
        source.performLongClick();
        ClipData data = ShadowWindowManagerGlobal.getLastDragClipData();
        View plus = inCircle(tidy, null);
        float x = target instanceof RecyclerView ? target.getWidth() / 2f : plus.getLeft() + plus.getWidth() / 2f;
        float y = target instanceof RecyclerView ? target.getHeight() / 2f : plus.getTop() + plus.getHeight() / 2f;
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP}) {
            target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                    .setClipDescription(data.getDescription()).setClipData(data).build());
        }
        idle();
    }

    /** The cards the stand-in keeps for the meeting's document, by content. */
    private static Map<String, JSONObject> cards(Member member, String meetingId) throws Exception {
        JSONObject article = member.get("getconfdocInfo/" + meetingId).getJSONObject("article");
        JSONArray list = member.get("getconfdoccards/" + article.getString("article_id") + "/" + meetingId + "/0/10000").getJSONArray("cards");
        Map<String, JSONObject> cards = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            cards.put(list.getJSONObject(i).getString("content"), list.getJSONObject(i));
        }
        return cards;
    }

    @Test
    public void endTheMeetingAndTidyItsDocument() throws Exception {
        logIn("Ann");
        MeetingChatActivity chat = createMeeting("周会", "p1").get();
        String id = meetingId(chat);
        Member bob = Member.register("Bob");
        bob.join(id, "p1");
        for (String text : new String[]{"要点一", "闲聊", "要点二"}) {
            send(bob, id, text);
        }
        for (String index : new String[]{"1", "3"}) {
            bob.call("conference_msg_tag", new JSONObject().put("conference_id", id).put("record_idx", index).put("tag", 1));
        }

        click(chat, R.id.exitView);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeetingTidyUpActivity tidy = (MeetingTidyUpActivity) next(chat).get();
        assertTrue(chat.isFinishing());
        StandIn.idleUntil(bob.socket::isClosed);
        settle();
        assertEquals("0", me.get("get_conference_list/0/10000").getJSONArray("conference_List").getJSONObject(0).getString("state"));
        assertEquals(2, ideas(tidy).getAdapter().getItemCount());
        assertEquals("周会", bob.get("getconfdocInfo/" + id).getJSONObject("article").getString("article_name"));
        assertEquals(2, cards(bob, id).size());

        drag(tidy, listed(tidy, 0), tidy.findViewById(R.id.ideaMindView));
        assertEquals(1, ideas(tidy).getAdapter().getItemCount());
        inCircle(tidy, null).performClick();
        TextView input = tidy.findViewById(R.id.ideaInputET);
        input.setText("下周发布");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        drag(tidy, inCircle(tidy, "下周发布"), ideas(tidy));
        assertEquals(2, ideas(tidy).getAdapter().getItemCount());

        click(tidy, R.id.doneITV);
        StandIn.idleUntil(tidy::isFinishing);
        Map<String, JSONObject> cards = cards(bob, id);
        assertEquals(3, cards.size());
        String article = bob.get("getconfdocInfo/" + id).getJSONObject("article").getString("article_id");
        assertEquals(article, cards.get("要点一").getString("pre_pointer"));
        assertEquals("-1", cards.get("要点二").getString("pre_pointer"));
        assertEquals("-1", cards.get("下周发布").getString("pre_pointer"));
    }
}
