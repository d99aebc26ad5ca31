/*
 * Tests document sync against the server, with a second login from otherLogin acting as another
 * device that pushes documents and reads back what arrives. They sync from the Settings row and
 * toggle the auto-sync switch. They cut and restore the network by swapping the active NetworkInfo
 * and broadcasting CONNECTIVITY_ACTION. They also force version conflicts; in the conflict dialog
 * the positive button keeps the cloud copy and the negative button the local one. newDoc and
 * editCard write straight into the local database, so the next sync has local changes to send.
 * Each result compares serverCards or serverVersion with localCards and the local project's
 * version.
 */
package com.tallanix.idea.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.tallanix.idea.R;
import com.tallanix.idea.StandIn;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.bean.SingleProjectItem;
import com.tallanix.idea.utils.reference.NMIDeaReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** Sync from Settings, the auto-sync switch, the reconnect prompt and the conflict choice. */
public class SyncTest extends ScreenTestBase {

    @Test
    public void syncFromSettingsAndTheAutoSyncSwitchSendWhatWasWrittenOrDeletedWhileOff() throws Exception {
        // loggedIn returns the phone number; logging in again with "secret" gives the second
        // device its own token.
        String other = otherLogin(loggedIn(), "secret");
        // Documents 300 and 301 each start at version 1 with one card, with ids 3000 and 3010.
        pushDoc(other, 300, "Kept", 1, 3000L, "stays");
        pushDoc(other, 301, "Dropped", 1, 3010L, "goes");
        MainActivity home = this.<MainActivity>launch().get();
        click(home, R.id.ideaSettingITV);
        SettingActivity settings = next(home, SettingActivity.class).get();
        // The first sync pulls both documents down.
        assertEquals(string(R.string.sync_success), nextToast(() -> click(settings, R.id.syncRL)));
        assertEquals(serverCards(other, 301), localCards(301));

        Switch autoSync = settings.findViewById(R.id.settingSwitch);
        // The switch starts checked, so one click turns auto sync off and later writes stay on
        // this device.
        click(settings, R.id.settingSwitch);
        assertFalse(autoSync.isChecked());
        // Home ideas are read on the server under document id -1, which is what serverCards(other,
        // -1) asks for.
        addIdea(home, "written with auto sync off");
        // Deleted in the document list while auto sync is off: kept locally as deleted.
        db().db_deleteSingleProject(301);
        // Makes project 400 with cards 401 "plan" and 402 "steps", and project 500 with card 501
        // "list".
        newDoc(400, "plan", "steps");
        newDoc(500, "list");
        // Nothing written while auto sync was off has reached the server yet.
        assertTrue(serverCards(other, -1).isEmpty());

        // Turning the switch back on starts a sync at once, which ends in the sync_success toast.
        assertEquals(string(R.string.sync_success), nextToast(() -> click(settings, R.id.settingSwitch)));
        assertTrue(NMIDeaReference.instance().isAutoSyncOpen());
        assertEquals(Arrays.asList("written with auto sync off"), new ArrayList<>(serverCards(other, -1).values()));
        // The document deleted locally is gone from the server's list, so serverVersion reports
        // -1.
        assertEquals(-1, serverVersion(other, 301));
        // The local version matches the server's after the push; a mismatch here would show up on
        // the next sync.
        assertEquals(serverVersion(other, 300), db().db_getSingleProject(300).version);
        // The documents made while off went up whole, each with all its cards.
        assertEquals(Arrays.asList("plan", "steps"), new ArrayList<>(serverCards(other, 400).values()));
        // TreeMap keeps the cards in id order, so the values come out in the order they were
        // created.
        assertEquals(Arrays.asList("list"), new ArrayList<>(serverCards(other, 500).values()));
        assertEquals(serverVersion(other, 400), db().db_getSingleProject(400).version);
    }

    @Test
    public void theSyncPromptWhenTheNetworkComesBackStartsASyncOrTurnsAutoSyncOff() throws Exception {
        String other = otherLogin(loggedIn(), "secret");
        MainActivity home = this.<MainActivity>launch().get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after each outage.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network counts as offline; the idea written now stays local.
        setNetwork(connectivity, null);
        addIdea(home, "written offline");
        // When the network returns, the app asks with message_sync_auto whether to sync.
        setNetwork(connectivity, network);
        TextView message = latestAlert().findViewById(android.R.id.message);
        assertEquals(string(R.string.message_sync_auto), message.getText().toString());
        assertEquals(string(R.string.sync_success), nextToast(() -> clickDialogButton(DialogInterface.BUTTON_POSITIVE)));
        assertEquals(Arrays.asList("written offline"), new ArrayList<>(serverCards(other, -1).values()));

        setNetwork(connectivity, null);
        setNetwork(connectivity, network);
        // In a second round, the negative answer turns auto sync off.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(NMIDeaReference.instance().isAutoSyncOpen());
        Dialog last = ShadowDialog.getLatestDialog();
        setNetwork(connectivity, null);
        setNetwork(connectivity, network);
        // With auto sync off, a further reconnect opens no dialog, so the latest dialog is still
        // the same instance.
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    /**
     * The network info is set before the broadcast so the app reads the new state when it reacts;
     * idling then runs the receiver and whatever dialog it opens.
     */
    private void setNetwork(ConnectivityManager connectivity, NetworkInfo network) {
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eitherConflictChoiceEndsWithTheSameCopyOnBothSides() throws Exception {
        String other = otherLogin(loggedIn(), "secret");
        // Document 111 starts at version 1 with cards 501 "tickets" and 502 "train".
        pushDoc(other, 111, "Trip", 1, 501L, "tickets", 502L, "train");
        MainActivity home = this.<MainActivity>launch().get();
        click(home, R.id.ideaSettingITV);
        SettingActivity settings = next(home, SettingActivity.class).get();
        addIdea(home, "an idea on the list");
        // This sync brings 111 down at version 1 and sends the home idea.
        assertEquals(string(R.string.sync_success), nextToast(() -> click(settings, R.id.syncRL)));

        // Both sides change the document; the cloud copy wins.
        pushDoc(other, 111, "Trip", 2, 501L, "tickets", 502L, "train", 503L, "hotel");
        // The local edit to card 501 comes while the server is already at version 2, so both sides
        // have changed.
        editCard(501, "plane tickets");
        click(settings, R.id.syncRL);
        // Waits for the dialog; the 1 passed to message_conflict is the count of conflicting
        // documents.
        waitForTheConflictDialog();
        assertEquals(string(R.string.sync_success), nextToast(() -> clickDialogButton(DialogInterface.BUTTON_POSITIVE)));
        assertEquals(serverCards(other, 111), localCards(111));
        // The local "plane tickets" is dropped in favour of the cloud text.
        assertEquals("tickets", localCards(111).get(501L));
        assertEquals(serverVersion(other, 111), db().db_getSingleProject(111).version);

        // Again; the local copy wins.
        pushDoc(other, 111, "Trip", 3, 501L, "tickets", 502L, "night train", 503L, "hotel");
        // The server is now at version 3 with "night train"; card 503 is edited locally.
        editCard(503, "hostel");
        click(settings, R.id.syncRL);
        waitForTheConflictDialog();
        assertEquals(string(R.string.sync_success), nextToast(() -> clickDialogButton(DialogInterface.BUTTON_NEGATIVE)));
        assertEquals(localCards(111), serverCards(other, 111));
        // The local "hostel" is what the server ends up holding.
        assertEquals("hostel", serverCards(other, 111).get(503L));
        assertEquals(serverVersion(other, 111), db().db_getSingleProject(111).version);

        // Nothing changed since: the next sync finds no conflict.
        Dialog last = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.sync_success), nextToast(() -> click(settings, R.id.syncRL)));
        // No new dialog means no conflict was found.
        assertSame(last, ShadowDialog.getLatestDialog());
        // The home list, project -1, also carries the server's version.
        assertEquals(serverVersion(other, -1), db().db_getSingleProject(-1).version);
    }

    @Test
    public void aSyncWithNothingToSendMovesNoVersionSoALaterChangeElsewhereComesDown() throws Exception {
        String other = otherLogin(loggedIn(), "secret");
        pushDoc(other, 300, "Notes", 1, 3000L, "draft");
        MainActivity home = this.<MainActivity>launch().get();
        click(home, R.id.ideaSettingITV);
        SettingActivity settings = next(home, SettingActivity.class).get();
        assertEquals(string(R.string.sync_success), nextToast(() -> click(settings, R.id.syncRL)));
        // Two syncs with nothing new in a row.
        assertEquals(string(R.string.sync_success), nextToast(() -> click(settings, R.id.syncRL)));
        // The local version is still 1, because an empty sync moves no version.
        assertEquals(1, db().db_getSingleProject(300).version);

        pushDoc(other, 300, "Notes", 2, 3000L, "final");
        click(settings, R.id.syncRL);
        // The sync still opens the conflict dialog, and keeping the cloud copy brings "final"
        // down.
        waitForTheConflictDialog();
        assertEquals(string(R.string.sync_success), nextToast(() -> clickDialogButton(DialogInterface.BUTTON_POSITIVE)));
        assertEquals("final", localCards(300).get(3000L));
    }

    @Test
    public void aPulledDocumentRenamedInTidyUpIsSavedWithItsNewName() throws Exception {
        String other = otherLogin(loggedIn(), "secret");
        pushDoc(other, 300, "Notes", 1, 3000L, "draft");
        MainActivity home = this.<MainActivity>launch().get();
        click(home, R.id.ideaSettingITV);
        SettingActivity settings = next(home, SettingActivity.class).get();
        assertEquals(string(R.string.sync_success), nextToast(() -> click(settings, R.id.syncRL)));

        click(home, R.id.ideaDocsITV);
        DocsActivity docs = next(home, DocsActivity.class).get();
        ((ViewGroup) docs.findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_content)).getChildAt(0).performClick();
        TidyUpActivity tidy = next(docs, TidyUpActivity.class).get();
        // Tapping the centre name opens the rename dialog with its titleET field.
        click(tidy, R.id.ideaNameTV);
        ((EditText) latestAlert().findViewById(R.id.titleET)).setText("Final notes");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Only the name changed: no card to send, the document still goes up.
        assertEquals("该文档已保存，可在【文档列表】中查看", nextToast(() -> click(tidy, R.id.doneITV)));
        assertEquals("Final notes", serverDoc(other, 300).getString("article_name"));
        // Saving the new name moved the server version from 1 to 2.
        assertEquals(2, serverVersion(other, 300));
    }

    /** Makes a document with top-level cards as the tidy-up screen does: the project, then each card. */
    private void newDoc(long id, String... cards) {
        // Card ids follow the project id: newDoc(400, "plan", "steps") makes cards 401 and 402, so
        // the ids the tests choose must leave room between projects.
        SingleProjectItem doc = new SingleProjectItem();
        doc.projectId = id;
        doc.projectName = "Doc " + id;
        doc.createDate = doc.updateDate = "2024/05/02 10:00";
        db().db_insertSingleProject(doc);
        for (int i = 0; i < cards.length; i++) {
            IdeaItem card = new IdeaItem();
            card.id = id + 1 + i;
            card.localProjectId = id;
            card.type = IdeaItem.IdeaType.TEXT;
            card.content = cards[i];
            card.createDate = "2024/05/02 10:00";
            db().db_insertIdea(card);
        }
    }

    /** Edits a card's text as the tidy-up screen does. */
    private void editCard(long id, String text) {
        // Status 2 is what this helper sets on an edited card; localCards leaves out only status
        // 1.
        IdeaItem card = db().db_getIdeaById(id);
        card.content = text;
        card.status = 2;
        db().db_updateIdea(card);
    }

    /**
     * The instanceof check comes before latestAlert's cast, so a spinner that is still the latest
     * dialog just keeps the wait going instead of throwing.
     */
    private void waitForTheConflictDialog() throws InterruptedException {
        String conflict = app.getString(R.string.message_conflict, 1);
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && latestAlert().isShowing()
                && conflict.equals(((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString()));
    }
}
