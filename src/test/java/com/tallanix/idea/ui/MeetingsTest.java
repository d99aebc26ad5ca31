/*
 * Tests the meetings list and the create and join forms it opens from its top-bar menu, checking
 * each against what the server reports. openMeetings reaches the list from the home screen as a
 * user would, and row reads one text view of a laid-out row. Member accounts create, close and
 * join meetings over HTTP and the chat socket, so a test can prepare the server's side before the
 * app reads it. Menu position 0 opens the create form and position 1 the join form.
 */
package com.tallanix.idea.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallanix.idea.R;
import com.tallanix.idea.StandIn;
import com.tallanix.idea.widgets.dialog.CommonDialog;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The meetings list, and the create and join forms it opens. */
public class MeetingsTest extends MeetingTestBase {

    private ActivityController<MeetingsActivity> openMeetings() throws Exception {
        MainActivity home = (MainActivity) launch().get();
        idle();
        home.findViewById(R.id.ideaMeetingITV).performClick();
        // The controller is returned, not just the activity, so a test can pause and resume the
        // list.
        ActivityController<MeetingsActivity> meetings = next(home);
        // Waiting for the spinner to go lets the rows reflect the server.
        settle();
        return meetings;
    }

    private static String row(MeetingsActivity meetings, int position, int id) {
        RecyclerView list = meetings.findViewById(R.id.ideaMeetingLV);
        // Frames lay out the rows so the holder at the position exists.
        frames(meetings);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void seeMyMeetings() throws Exception {
        logIn("Ann");
        ActivityController<MeetingsActivity> controller = openMeetings();
        MeetingsActivity meetings = controller.get();
        // With no meetings the empty hint shows.
        assertEquals(View.VISIBLE, meetings.findViewById(R.id.ideaMeetingTV).getVisibility());

        JSONObject weekly = me.open("周会", "p1");
        JSONObject review = me.open("评审", "p2");
        me.call("conference_close", new JSONObject().put("conference_id", weekly.getString("conference_id")));
        // The meetings were made over HTTP behind the list's back; pausing and resuming reloads
        // it, and the hint then hides.
        controller.pause().resume();
        settle();
        assertEquals(View.GONE, meetings.findViewById(R.id.ideaMeetingTV).getVisibility());
        assertEquals(2, ((RecyclerView) meetings.findViewById(R.id.ideaMeetingLV)).getAdapter().getItemCount());
        // Newest first: the meeting opened second is row 0, with its start time and the open
        // status, while the closed one below shows the done status.
        assertEquals("评审", row(meetings, 0, R.id.docTitleTV));
        assertEquals(review.getString("start_at"), row(meetings, 0, R.id.docDateTV));
        assertEquals("进行中", row(meetings, 0, R.id.docStatusTV));
        assertEquals("周会", row(meetings, 1, R.id.docTitleTV));
        assertEquals("已完成", row(meetings, 1, R.id.docStatusTV));
    }

    @Test
    public void deleteAMeetingBySwiping() throws Exception {
        logIn("Ann");
        me.open("周会", "p1");
        me.open("评审", "p2");
        MeetingsActivity meetings = openMeetings().get();
        SwipeMenuRecyclerView list = meetings.findViewById(R.id.ideaMeetingLV);
        frames(meetings);
        // Row 0 is the newer meeting; its right swipe menu opens over frames, and the menu's first
        // button deletes it both in the list and on the server.
        list.smoothOpenRightMenu(0);
        frames(meetings);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        View menu = row.findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_right);
        ((ViewGroup) menu).getChildAt(0).performClick();
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("周会", row(meetings, 0, R.id.docTitleTV));
        JSONArray left = me.get("get_conference_list/0/10000").getJSONArray("conference_List");
        assertEquals(1, left.length());
        assertEquals("周会", left.getJSONObject(0).getString("conference_name"));
    }

    /** Creates a meeting with the form, as the user does; returns the chat it opens. */
    private MeetingChatActivity create(MeetingsActivity meetings, String name, String password) throws Exception {
        pickMenu(meetings, 0);
        MeetingCreateActivity form = (MeetingCreateActivity) next(meetings).get();
        type(form, R.id.nameET, name);
        type(form, R.id.passwordET, password);
        click(form, R.id.meetingTV);
        MeetingChatActivity chat = (MeetingChatActivity) next(form).get();
        // The form finishes once it has started the chat.
        assertTrue(form.isFinishing());
        return chat;
    }

    @Test
    public void createAMeeting() throws Exception {
        logIn("Ann");
        MeetingsActivity meetings = openMeetings().get();
        MeetingChatActivity chat = create(meetings, "周会", "p1");
        Dialog tip = ShadowDialog.getLatestDialog();
        // The first creation shows a success tip; confirming it lets the chat load until the
        // admin's exit button shows.
        assertEquals("会议创建成功", ((TextView) tip.findViewById(R.id.dialogTitleTV)).getText());
        tip.findViewById(R.id.dialogConfirmTV).performClick();
        StandIn.idleUntil(() -> chat.findViewById(R.id.exitView).getVisibility() == View.VISIBLE);
        JSONObject meeting = me.get("get_conference_list/0/10000").getJSONArray("conference_List").getJSONObject(0);
        assertEquals("周会", meeting.getString("conference_name"));
        // The server keeps the new meeting open, state "1", with Ann as admin_id.
        assertEquals("1", meeting.getString("state"));
        assertEquals(me.uid, meeting.getString("admin_id"));

        // Dialogs are cleared so only those from the second creation are checked; none of them may
        // be a showing CommonDialog, so the tip does not come again.
        ShadowDialog.reset();
        MeetingChatActivity second = create(meetings, "评审", "p2");
        StandIn.idleUntil(() -> second.findViewById(R.id.exitView).getVisibility() == View.VISIBLE);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing() && dialog instanceof CommonDialog);
        }
    }

    @Test
    public void joinAMeetingByIdAndByShortName() throws Exception {
        Member bob = Member.register("Bob");
        // The password holds a double quote, so a join that works shows it passed the form and the
        // JSON calls unchanged.
        JSONObject weekly = bob.open("周会", "7\"x");
        JSONObject review = bob.open("评审", "p2");
        // Bob listens on the socket so he hears Ann come in.
        bob.join(weekly.getString("conference_id"), "7\"x");
        logIn("Ann");
        MeetingsActivity meetings = openMeetings().get();

        pickMenu(meetings, 1);
        MeetingJoinActivity form = (MeetingJoinActivity) next(meetings).get();
        type(form, R.id.nameET, weekly.getString("conference_id"));
        type(form, R.id.passwordET, "7\"x");
        click(form, R.id.meetingTV);
        MeetingChatActivity chat = (MeetingChatActivity) next(form).get();
        // The chat tells the others "Ann加入会议".
        StandIn.idleUntil(() -> !bob.heard("conf_user_come").isEmpty());
        // The come-in message names Ann by her profile name; her chat stays open and hides the
        // exit button, which the admin saw in createAMeeting.
        assertEquals("Ann", bob.heard("conf_user_come").get(0).getJSONObject("info").getString("user_conf_name"));
        assertFalse(chat.isFinishing());
        assertEquals(View.GONE, chat.findViewById(R.id.exitView).getVisibility());

        // The list is still the screen that starts the join form, so its menu is used again for a
        // join by short name.
        pickMenu(meetings, 1);
        form = (MeetingJoinActivity) next(meetings).get();
        type(form, R.id.nameET, review.getString("short_name"));
        type(form, R.id.passwordET, "p2");
        click(form, R.id.meetingTV);
        // next() only takes the started chat off the queue; success is judged by the server's user
        // count for the meeting reaching two.
        next(form);
        StandIn.idleUntil(() -> bob.count("conference_users/" + review.optString("conference_id"), "conference_users") == 2);
    }

    @Test
    public void meetingFormsRefuseWhatCannotWork() throws Exception {
        Member bob = Member.register("Bob");
        JSONObject closed = bob.open("周会", "p1");
        bob.call("conference_close", new JSONObject().put("conference_id", closed.getString("conference_id")));
        JSONObject review = bob.open("评审", "p2");
        logIn("Ann");
        MeetingsActivity meetings = openMeetings().get();

        pickMenu(meetings, 0);
        MeetingCreateActivity create = (MeetingCreateActivity) next(meetings).get();
        // Each empty field is named by a toast, the name before the password, and no screen
        // starts.
        click(create, R.id.meetingTV);
        assertEquals("请输入会议名称", ShadowToast.getTextOfLatestToast());
        type(create, R.id.nameET, "周会");
        click(create, R.id.meetingTV);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(create).getNextStartedActivity());

        pickMenu(meetings, 1);
        MeetingJoinActivity join = (MeetingJoinActivity) next(meetings).get();
        click(join, R.id.meetingTV);
        // The join form checks its id and password the same way.
        assertEquals("请输入会议ID", ShadowToast.getTextOfLatestToast());
        type(join, R.id.nameET, closed.getString("conference_id"));
        click(join, R.id.meetingTV);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(join, R.id.passwordET, "p1");
        click(join, R.id.meetingTV);
        settle();
        // A closed meeting is refused by the form itself once its loading ends, and no chat
        // starts.
        assertEquals("很抱歉，会议无法进入", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(join).getNextStartedActivity());

        type(join, R.id.nameET, review.getString("short_name"));
        type(join, R.id.passwordET, "wrong");
        click(join, R.id.meetingTV);
        // A wrong password passes the form: the chat starts and then finishes itself, and the
        // meeting still lists a single user.
        MeetingChatActivity chat = (MeetingChatActivity) next(join).get();
        StandIn.idleUntil(chat::isFinishing);
        assertEquals(1, bob.count("conference_users/" + review.getString("conference_id"), "conference_users"));
    }
}
