/*
 * Drives the documents screen, which is opened from the home screen's drawer. It checks the empty
 * state, the rows ordered newest first with the first card as their brief, and opening a row into
 * tidy-up. It also checks the swipe menu's rename and delete, and that a delete reaches the server
 * for a logged-in user. Documents are made in tidy-up screens started from a button and filled
 * card by card, and the database is read back through db() to confirm each change. Swipes are real
 * touch sequences sent to the window, with frames drawn between events so the swipe layout's
 * animations run.
 */
package com.tallanix.idea.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tallanix.idea.R;
import com.tallanix.idea.StandIn;
import com.tallanix.idea.bean.SingleProjectItem;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class DocsActivityTest extends DocumentTestBase {

    /**
     * Taps the drawer's documents entry, so homeWith must have set up home first. Returns the
     * controller of the activity that tap started.
     */
    private ActivityController<DocsActivity> openDocs() throws Exception {
        home.findViewById(R.id.ideaDocsITV).performClick();
        return next(home);
    }

    private static RecyclerView list(Activity docs) {
        return docs.findViewById(R.id.ideaDocLV);
    }

    /** The row's own view, inside the swipe layout. */
    private static View row(Activity docs, int position) {
        // Each list child is the swipe library's wrapper. The adapter's own row view is the first
        // child of its swipe_content container.
        ViewGroup content = list(docs).getChildAt(position).findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_content);
        return content.getChildAt(0);
    }

    /** Swipes the row to the left with a finger and taps the item of its menu. */
    private static void swipeMenu(Activity docs, int position, int item) {
        View row = list(docs).getChildAt(position);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // Starts 20 px inside the row's right edge at its vertical middle. The coordinates are in
        // the window because the events go to the decor view.
        float x = at[0] + row.getWidth() - 20;
        float y = at[1] + row.getHeight() / 2f;
        View window = docs.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // Sends eleven events: DOWN at step 0, MOVE for steps 1 to 9 and UP at step 10. Each is 60
        // px further left, so the finger lifts 600 px left of where it went down, and one frame
        // after each lets the row follow.
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x - step * 60, y, 0));
            frames(docs, 1);
        }
        // Thirty frames let the menu finish opening before an item is tapped. In the tests below,
        // item 0 renames and item 1 deletes.
        frames(docs, 30);
        ViewGroup menu = row.findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_right);
        menu.getChildAt(item).performClick();
        // The menu closes as frames are drawn.
        frames(docs, 30);
    }

    /**
     * Opens tidy-up with the given button and adds each card in order through the first plus.
     * Returns the tidy-up activity, which is still running.
     */
    private TidyUpActivity documentWith(Activity from, int button, String... cards) throws Exception {
        from.findViewById(button).performClick();
        TidyUpActivity tidy = follow(from);
        for (String card : cards) {
            addCard(tidy, card);
        }
        return tidy;
    }

    @Test
    public void docsListsDocumentsNewestFirstWithTheirFirstTextAndOpensThem() throws Exception {
        homeWith();
        ActivityController<DocsActivity> screen = openDocs();
        DocsActivity docs = screen.get();
        assertEquals(View.VISIBLE, docs.findViewById(R.id.ideaDocTV).getVisibility());
        assertEquals(View.GONE, list(docs).getVisibility());

        TidyUpActivity older = documentWith(docs, R.id.rightIV, "pack bags", "book train");
        // Only one document exists at this point, so index 0 is the one just made.
        long olderId = db().db_getSingleProjects().get(0).projectId;
        // As a document last changed in January comes down from the server.
        db().db_updateSingleProject(olderId, "Trip", 1, "2026/01/05 09:00", "2026/01/05 09:00");
        older.finish();
        TidyUpActivity newer = documentWith(docs, R.id.rightIV);
        addPhoto(newer);
        newer.finish();
        // Pausing and resuming brings docs back to the front, so the list checked below has to
        // include both documents.
        screen.pause().resume();
        frames(docs, 2);

        assertEquals(View.GONE, docs.findViewById(R.id.ideaDocTV).getVisibility());
        assertEquals(2, list(docs).getAdapter().getItemCount());
        // Row 0 is the newer document. It keeps its default title, and because its first card is a
        // photo, its brief is a fixed text rather than the photo's path.
        assertEquals("新建项目", text(row(docs, 0), R.id.docTitleTV));
        assertEquals("图片信息", text(row(docs, 0), R.id.docBriefTV));
        // Row 1 shows the name and date written straight into the database, with its first card's
        // text as the brief.
        assertEquals("Trip", text(row(docs, 1), R.id.docTitleTV));
        assertEquals("2026/01/05 09:00", text(row(docs, 1), R.id.docDateTV));
        assertEquals("pack bags", text(row(docs, 1), R.id.docBriefTV));

        row(docs, 1).performClick();
        TidyUpActivity opened = follow(docs);
        assertEquals("Trip", text(opened.findViewById(R.id.ideaNameTV), R.id.textTV));
        assertEquals(2, cards(opened).size());
        assertTrue(cards(opened).containsAll(asList("pack bags", "book train")));
    }

    @Test
    public void theSwipeMenuRenamesADocumentButNotToNothingAndDeletesIt() throws Exception {
        homeWith();
        documentWith(home, R.id.importIV, "eggs").finish();
        documentWith(home, R.id.importIV, "nails").finish();
        DocsActivity docs = openDocs().get();
        // Index 0 here is the document shown in row 0, as the rename checks below confirm.
        long renamed = db().db_getSingleProjects().get(0).projectId;

        // The empty name goes first. Both the row and the database must then keep the default
        // title rather than an empty one, after which "Groceries" replaces it.
        for (String name : asList("", "Groceries")) {
            swipeMenu(docs, 0, 0);
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.titleET)).setText(name);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            String shown = name.isEmpty() ? "新建项目" : name;
            assertEquals(shown, text(row(docs, 0), R.id.docTitleTV));
            assertEquals(shown, db().db_getSingleProject(renamed).projectName);
        }

        // Deleting row 1 must leave only the renamed document, in the list and in the database.
        swipeMenu(docs, 1, 1);
        assertEquals(1, list(docs).getAdapter().getItemCount());
        List<SingleProjectItem> left = db().db_getSingleProjects();
        assertEquals(asList(renamed), asList(left.get(0).projectId));
        assertEquals(1, left.size());
    }

    @Test
    public void deletingASavedDocumentDeletesItOnTheServerToo() throws Exception {
        // Logs in so that the done button's save uploads the document.
        logIn();
        homeWith();
        TidyUpActivity tidy = documentWith(home, R.id.importIV, "to go");
        long document = db().db_getSingleProjects().get(0).projectId;
        tidy.findViewById(R.id.doneITV).performClick();
        // Proceeds once two toasts have been shown. After that the server must hold exactly one
        // document besides the record.
        StandIn.idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(1, serverDocuments().size());
        tidy.finish();

        DocsActivity docs = openDocs().get();
        swipeMenu(docs, 0, 1);
        // Waits until the row is gone, then checks that the server copy, the database row and its
        // ideas are all removed.
        StandIn.idleUntil(() -> list(docs).getAdapter().getItemCount() == 0);
        assertEquals(0, serverDocuments().size());
        assertNull(db().db_getSingleProject(document));
        assertNull(db().db_getIdeas(document, -1L));
    }
}
