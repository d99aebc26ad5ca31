/*
 * Drives TidyUpActivity, where a document's ideas become cards on a circle around its name, and
 * checks the views, the local database and, for saves, the server. The inherited DocumentTestBase
 * helpers fill the home list, open a new document and carry out drags, drops and taps. The local
 * helpers read the document id and the list size, answer dialogs, and save while waiting for the
 * saved toast. The tests cover moving home ideas onto plus slots, adding text, dictated and photo
 * cards, entering and leaving a card, turning the circle, nesting, the trash, renaming, sending to
 * the server with photo uploads and failed uploads, and leaving a document with no cards.
 */
package com.tallanix.idea.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tallanix.idea.R;
import com.tallanix.idea.StandIn;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.utils.circle.TagInfo;
import com.tallanix.idea.widgets.popover.PopoverView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class TidyUpActivityTest extends DocumentTestBase {
    /**
     * The toast a successful save shows; saveAndWait waits for it.
     */
    private static final String SAVED = "该文档已保存，可在【文档列表】中查看";

    /**
     * Each test makes one document, so the first local project is that document.
     */
    private long document() {
        return db().db_getSingleProjects().get(0).projectId;
    }

    /**
     * Counts the ideas still waiting in the screen's idea list.
     */
    private static int listSize(TidyUpActivity tidy) {
        return ((RecyclerView) tidy.findViewById(R.id.ideaLV)).getAdapter().getItemCount();
    }

    /**
     * Clicks a button of the latest AlertDialog, then idles so the click's handlers have run
     * before the next check.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static void saveAndWait(TidyUpActivity tidy) throws Exception {
        // Clearing the toasts first stops a SAVED toast from an earlier save from ending the wait
        // at once.
        ShadowToast.reset();
        tidy.findViewById(R.id.doneITV).performClick();
        StandIn.idleUntil(() -> SAVED.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void homeIdeasDraggedOntoAPlusMoveIntoANewDocument() throws Exception {
        homeWith("milk", "eggs", "bread");
        TidyUpActivity tidy = newDocument();
        assertEquals("新建项目", db().db_getSingleProjects().get(0).projectName);

        // Every drag takes the list's top idea, so index 0 is "milk", then "eggs", then "bread".
        drag(tidy, listIdea(tidy, 0), child(tidy, true, 0));
        drag(tidy, listIdea(tidy, 0), child(tidy, true, 0));
        // Let go over the centre, away from every card and plus: the idea stays in the list.
        drag(tidy, listIdea(tidy, 0), tidy.findViewById(R.id.ideaNameTV));

        // Only the two ideas dropped on a plus became cards.
        assertTrue(cards(tidy).containsAll(asList("milk", "eggs")));
        assertEquals(2, cards(tidy).size());
        assertEquals(1, listSize(tidy));
        // The idea left in the list shows at full alpha.
        assertEquals(1f, listIdea(tidy, 0).getAlpha(), 0f);
        // Parent -1 selects the document's top-level ideas, in the order they were dropped.
        assertEquals(asList("milk", "eggs"), contents(db().db_getIdeas(document(), -1L)));
        // The idea left on the home list is the only record idea.
        assertEquals(asList("bread"), contents(db().db_getRecordIdeas()));
        tidy.finish();
        // Pausing and resuming home reloads its list, which now holds one idea.
        homeScreen.pause().resume();
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.ideaLV)).getAdapter().getItemCount());
    }

    @Test
    public void cardsAreAddedAtAPlusFromTextDictationAndThePhotoGallery() throws Exception {
        homeWith();
        TidyUpActivity tidy = newDocument();
        addCard(tidy, "typed");
        // The send key pressed again, with no plus chosen since: nothing more is added.
        send(tidy, "again");

        willHear("口述 的 想法");
        // Granted so the voice button goes straight to dictation.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Tapping the first plus chooses where the dictated card goes.
        child(tidy, true, 0).performClick();
        tidy.findViewById(R.id.ideaMoreVoiceIV).performClick();
        idle();
        assertEquals("口述的想法", text(tidy.getWindow().getDecorView(), R.id.ideaInputET));
        send(tidy, "口述的想法");
        // Runs 20 frames so the added card settles before the photo is added.
        frames(tidy, 20);
        File photo = addPhoto(tidy);

        List<IdeaItem> ideas = db().db_getIdeas(document(), -1L);
        assertEquals(asList("typed", "口述的想法"), contents(ideas.subList(0, 2)));
        assertEquals(3, ideas.size());
        // Type 1 is the photo card; the other two are text.
        assertEquals(1, ideas.get(2).type);
        // The card's content is a file path, and that file has the photo's length.
        assertEquals(photo.length(), new File(ideas.get(2).content).length());
        assertEquals(3, cards(tidy).size());
    }

    @Test
    public void tapEntersACardBackLeavesItDragTurnsTheCircleAndSevenCardsShowTheHint() throws Exception {
        homeWith();
        TidyUpActivity tidy = newDocument();
        for (String card : asList("north", "east", "south", "west")) {
            addCard(tidy, card);
        }
        // Tapping a card enters it: the centre shows its text and the circle is empty.
        card(tidy, "north").performClick();
        frames(tidy, 60);
        assertEquals("north", text(tidy.findViewById(R.id.ideaNameTV), R.id.textTV));
        assertTrue(cards(tidy).isEmpty());
        addCard(tidy, "inside");
        // "north" is the first top-level card, and its id becomes the parent of cards added inside
        // it.
        long north = db().db_getIdeas(document(), -1L).get(0).id;
        assertEquals(asList("inside"), contents(db().db_getIdeas(document(), north)));

        tidy.findViewById(R.id.backITV).performClick();
        frames(tidy, 60);
        assertEquals("新建项目", text(tidy.findViewById(R.id.ideaNameTV), R.id.textTV));
        // Going back restores the document's name and all four cards.
        assertEquals(4, cards(tidy).size());

        double before = ((TagInfo) card(tidy, "east").getTag()).degree;
        // The card's angle just before release must differ from its starting angle by more than 5
        // degrees.
        assertNotEquals(before, turn(tidy, "east"), 5);

        View hint = tidy.findViewById(R.id.ideaCardsIV);
        addCard(tidy, "fifth");
        addCard(tidy, "sixth");
        assertEquals(View.GONE, hint.getVisibility());
        // The hint is hidden at six cards and shows at the seventh.
        addCard(tidy, "seventh");
        assertEquals(View.VISIBLE, hint.getVisibility());
    }

    /**
     * A finger drawing a quarter of an arc on the circle, from its right side downwards; returns
     * the card's angle just before the finger lets go (what the release does depends on how long
     * the turn took).
     */
    private static double turn(TidyUpActivity tidy, String card) {
        View circle = tidy.findViewById(R.id.ideaMindView);
        int[] at = new int[2];
        circle.getLocationInWindow(at);
        // The centre is in window coordinates because the events go to the decor view.
        float cx = at[0] + circle.getWidth() / 2f;
        float cy = at[1] + circle.getHeight() / 2f;
        // Between the centre and the cards, so that the finger lands on no card and the release
        // clicks none.
        float r = circle.getWidth() * 0.25f;
        View window = tidy.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        int action = MotionEvent.ACTION_DOWN;
        double held = 0;
        // Eleven events make one gesture: step 0 is DOWN at 0°, to the right of the centre, steps
        // 1 to 9 are MOVE events 9° apart, and step 10 is UP at 90°, below the centre, since y
        // grows downwards.
        for (int step = 0; step <= 10; step++) {
            if (step == 10) {
                // The angle is read before the UP is dispatched, while the finger is still on the
                // screen.
                held = ((TagInfo) card(tidy, card).getTag()).degree;
            }
            double angle = Math.toRadians(step * 9);
            // Every event shares the same down time, so they count as a single gesture; at step 5
            // the point is (cx + 0.707r, cy + 0.707r).
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), step == 10 ? MotionEvent.ACTION_UP : action,
                    (float) (cx + r * Math.cos(angle)), (float) (cy + r * Math.sin(angle)), 0));
            action = MotionEvent.ACTION_MOVE;
            // Two frames between events make the turn last about 20 frames.
            frames(tidy, 2);
        }
        // Sixty frames let the release play out before the method returns.
        frames(tidy, 60);
        return held;
    }

    @Test
    public void doubleTapEditsATextCardAndShowsAnImageCardFullScreen() throws Exception {
        homeWith();
        TidyUpActivity tidy = newDocument();
        addCard(tidy, "draft");
        File photo = addPhoto(tidy);
        // The first Back closes the input bar that the photo left open.
        tidy.onBackPressed();

        card(tidy, "draft").performClick();
        // Two clicks in a row count as a double tap.
        card(tidy, "draft").performClick();
        frames(tidy, 30);
        assertEquals("draft", ((EditText) tidy.findViewById(R.id.ideaInputET)).getText().toString());
        // Sending replaces the card's text instead of adding a new card.
        send(tidy, "final");
        assertTrue(cards(tidy).contains("final"));
        assertEquals("final", db().db_getIdeas(document(), -1L).get(0).content);

        // The second card is the photo, and its content, the file path, is how card finds it.
        String path = db().db_getIdeas(document(), -1L).get(1).content;
        card(tidy, path).performClick();
        card(tidy, path).performClick();
        frames(tidy, 30);
        Intent show = shadowOf(tidy).getNextStartedActivity();
        assertEquals(ImageShowActivity.class.getName(), show.getComponent().getClassName());
        // The full-screen viewer gets the path in the "Image_URL" extra.
        assertEquals(path, show.getStringExtra("Image_URL"));
        assertTrue(path.endsWith(".jpg") && photo.length() == new File(path).length());
    }

    @Test
    public void aCardDroppedOnAnotherNestsAndOneDroppedOnTheListGoesHomeWithItsChildren() throws Exception {
        homeWith();
        TidyUpActivity tidy = newDocument();
        addCard(tidy, "box");
        addCard(tidy, "ball");
        // Dropping "ball" on "box" nests it, leaving only "box" on the circle.
        drag(tidy, card(tidy, "ball"), card(tidy, "box"));
        assertEquals(asList("box"), cards(tidy));
        List<IdeaItem> top = db().db_getIdeas(document(), -1L);
        assertEquals(asList("ball"), contents(db().db_getIdeas(document(), top.get(0).id)));

        // Dropping "box" on the list sends it home together with its child.
        drag(tidy, card(tidy, "box"), tidy.findViewById(R.id.ideaLV));
        assertTrue(cards(tidy).isEmpty());
        assertEquals(2, listSize(tidy));
        assertEquals(asList("box", "ball"), contents(db().db_getRecordIdeas()));
        // Back on the home list, "ball" no longer has a parent.
        assertEquals(-1L, db().db_getRecordIdeas().get(1).localParentId);
    }

    @Test
    public void textDraggedFromAnotherFieldOntoTheCircleChangesNothing() throws Exception {
        homeWith("milk");
        TidyUpActivity tidy = newDocument();
        addCard(tidy, "eggs");
        // Plain text dropped from outside the screen is ignored: no card appears and the list is
        // unchanged.
        drop(tidy, ClipData.newPlainText("text", "bread"), child(tidy, true, 0));

        assertEquals(asList("eggs"), cards(tidy));
        assertEquals(1, listSize(tidy));
    }

    @Test
    public void theTrashTakesListIdeasAndCardsAndATapOnItExplainsIt() throws Exception {
        homeWith("old note", "kept note");
        TidyUpActivity tidy = newDocument();
        addCard(tidy, "draft");
        addCard(tidy, "final");
        // The list's top idea, "old note", goes to the trash.
        drag(tidy, listIdea(tidy, 0), tidy.findViewById(R.id.trashIV));
        drag(tidy, card(tidy, "draft"), tidy.findViewById(R.id.trashIV));

        assertEquals(1, listSize(tidy));
        assertEquals(asList("kept note"), contents(db().db_getRecordIdeas()));
        assertEquals(asList("final"), cards(tidy));
        assertEquals(asList("final"), contents(db().db_getIdeas(document(), -1L)));

        tidy.findViewById(R.id.trashLL).performClick();
        ViewGroup root = tidy.findViewById(R.id.rootView);
        // The popover is added as the last child of the root view.
        View popover = root.getChildAt(root.getChildCount() - 1);
        assertTrue(popover instanceof PopoverView);
        assertEquals("将卡片拖动至此处删除", ((TextView) ((ViewGroup) popover).getChildAt(0)).getText().toString());
    }

    @Test
    public void theCentreNameRenamesTheDocumentButNotToNothing() throws Exception {
        homeWith();
        TidyUpActivity tidy = newDocument();
        // The empty name is tried first, while the default name is still in place, so its check
        // shows the rename was refused.
        for (String name : asList("", "Trip plan")) {
            rename(tidy, name);
            assertEquals(name.isEmpty() ? "新建项目" : name, db().db_getSingleProjects().get(0).projectName);
            assertEquals(name.isEmpty() ? "新建项目" : name, text(tidy.findViewById(R.id.ideaNameTV), R.id.textTV));
        }
    }

    /** Names the document through the centre's dialog. */
    private static void rename(TidyUpActivity tidy, String name) {
        tidy.findViewById(R.id.ideaNameTV).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.titleET)).setText(name);
        // The positive button applies whatever name was typed.
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void doneSendsTheDocumentWithItsCardsAndUploadedPhotosToTheServer() throws Exception {
        // Logged in so the save can reach the server.
        logIn();
        homeWith("from home");
        TidyUpActivity tidy = newDocument();
        tidy.findViewById(R.id.doneITV).performClick();
        // Done with no cards only shows title_save_nocard.
        assertEquals(tidy.getString(R.string.title_save_nocard), dialogMessage());

        // The cards are created in this order: the home idea, the typed text, then the photo,
        // which is the order the server returns them in.
        drag(tidy, listIdea(tidy, 0), child(tidy, true, 0));
        addCard(tidy, "typed");
        addPhoto(tidy);
        saveAndWait(tidy);

        long document = document();
        JSONObject article = serverDocuments().get(0);
        assertEquals(String.valueOf(document), article.getString("article_id"));
        // The first save gives version 1, on the server and locally.
        assertEquals(1, article.getInt("version"));
        assertEquals(1, db().db_getSingleProject(document).version);
        JSONArray cards = server("getdoccards/" + document + "/0/100").getJSONArray("cards");
        assertEquals(3, cards.length());
        assertEquals("from home", cards.getJSONObject(0).getString("content"));
        assertEquals("typed", cards.getJSONObject(1).getString("content"));
        String image = cards.getJSONObject(2).getString("image_path");
        assertTrue(image, image.startsWith("http://images.example/"));
        // The image is fetched by the last segment of its path, to show the upload stored real
        // bytes.
        try (InputStream in = new URL("http://127.0.0.1/" + image.substring(image.lastIndexOf('/') + 1)).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }

        // Renamed and saved again, with the photo already up.
        rename(tidy, "Trip plan");
        // The photo is already on the server, so only the rename is sent.
        saveAndWait(tidy);
        assertEquals("Trip plan", serverDocuments().get(0).getString("article_name"));

        // Nothing is left to save: leaving only asks whether to leave (the first Back closes the
        // input bar that the photo left open).
        tidy.onBackPressed();
        // The second Back asks only whether to leave, since nothing is unsaved.
        tidy.onBackPressed();
        assertEquals(tidy.getString(R.string.message_exit), dialogMessage());
    }

    /** Natively decoded pictures: a photo whose file is gone reads as no picture at all. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoThatCannotGoUpFailsTheSaveAndNothingIsSent() throws Exception {
        logIn();
        homeWith();
        TidyUpActivity tidy = newDocument();
        addCard(tidy, "typed");
        addPhoto(tidy);
        // The photo's copy is gone from storage before the save, so it cannot be uploaded.
        assertTrue(new File(db().db_getIdeas(document(), -1L).get(1).content).delete());
        // Cleared so that only a toast from this save can end the wait.
        ShadowToast.reset();
        tidy.findViewById(R.id.doneITV).performClick();
        StandIn.idleUntil(() -> tidy.getString(R.string.sync_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The failed upload stops the whole save: the server holds no document.
        assertTrue(serverDocuments().isEmpty());
    }

    @Test
    public void aReopenedSavedDocumentAsksToSaveAndSendsCardsAddedLater() throws Exception {
        logIn();
        homeWith();
        TidyUpActivity tidy = newDocument();
        addCard(tidy, "first");
        saveAndWait(tidy);
        tidy.finish();
        home.findViewById(R.id.ideaDocsITV).performClick();
        DocsActivity docs = follow(home);
        // The first row of the document list is the document just saved.
        ViewGroup row = ((RecyclerView) docs.findViewById(R.id.ideaDocLV)).findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_content);
        row.getChildAt(0).performClick();
        TidyUpActivity again = follow(docs);

        again.onBackPressed();
        // With no change since the save, Back only asks whether to leave.
        assertEquals(again.getString(R.string.message_exit), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        addCard(again, "second");
        again.onBackPressed();
        // After a card is added, Back asks whether to save.
        assertEquals(again.getString(R.string.message_save), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        saveAndWait(again);
        JSONArray cards = server("getdoccards/" + document() + "/0/100").getJSONArray("cards");
        // The card added later arrives as the second card on the server.
        assertEquals("second", cards.getJSONObject(1).getString("content"));
    }

    @Test
    public void aDocumentWhoseCardsAreAllTrashedIsEmptyAndLeavingDeletesIt() throws Exception {
        homeWith();
        TidyUpActivity tidy = newDocument();
        addCard(tidy, "only");
        long document = document();
        // Trashing the only card leaves the document empty.
        drag(tidy, card(tidy, "only"), tidy.findViewById(R.id.trashIV));

        tidy.findViewById(R.id.doneITV).performClick();
        assertEquals(tidy.getString(R.string.title_save_nocard), dialogMessage());
        tidy.onBackPressed();
        // Back on an empty document offers to delete it.
        assertEquals(tidy.getString(R.string.title_delete_nocard), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(tidy.isFinishing());
        // Agreeing closes the screen and removes the project from the local database.
        assertNull(db().db_getSingleProject(document));
    }
}
