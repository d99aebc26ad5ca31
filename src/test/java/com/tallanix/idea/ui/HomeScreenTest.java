/*
 * Exercises the home screen's record of ideas. It covers typing, dictating and photographing
 * ideas, editing and deleting them by swipe, batch deletion in edit mode, copying by long press,
 * and the tutorial popup. Each test opens the home screen, records ideas, then compares up to
 * three views of the same list: the rows shown, the stored entries as content followed by a
 * number, and the server's cards for a logged-in user. Checks that depend on the server wait on a
 * condition before asserting. Gestures are sent as touch events with the looper idled between
 * steps, so swipe menus can open and close.
 */
package com.tallanix.idea.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.tallanix.idea.MediaScanner;
import com.tallanix.idea.R;
import com.tallanix.idea.StandIn;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.database.IDeaSingleDBController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/** The jobs of the home screen (J1-J7, J9). */
public class HomeScreenTest extends HomeTestBase {

    @Test
    public void writeIdeasThatStayAndReachTheServer() throws Exception {
        open();
        logIn();
        say("买菜");
        // An empty input adds no idea, so only two rows and two stored entries follow.
        say("");
        say("写周报");

        assertEquals(Arrays.asList("买菜", "写周报"), shown());
        // Here the entries are awaited at 0 after the upload. The tests below that never log in
        // see 3 instead.
        StandIn.idleUntil(() -> stored().equals(Arrays.asList("买菜 0", "写周报 0")));
        assertEquals(Arrays.asList("买菜", "写周报"), serverCards());

        // The destroyed activity is replaced by a fresh one. The list must therefore come back
        // from storage.
        controller.pause().stop().destroy();
        open();
        assertEquals(Arrays.asList("买菜", "写周报"), shown());
    }

    @Test
    public void dictateIdeas() throws Exception {
        open();
        View plus = home.findViewById(R.id.plusView);

        // Without the permission it is asked for; nothing records and the top icons stay usable.
        hold(plus, 10, 10);
        plus.performClick();
        home.findViewById(R.id.ideaMoreVoiceIV).performClick();
        idle();
        // RECORD_AUDIO is the permission requested, and the voice view stays hidden while it is
        // missing.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.GONE, home.findViewById(R.id.ideaVoiceView).getVisibility());
        assertTrue(home.findViewById(R.id.menuIV).isEnabled());
        assertTrue(home.findViewById(R.id.editIV).isEnabled());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        EditText input = home.findViewById(R.id.ideaInputET);
        // The heard words are joined without their spaces. Both the hold on plus and the voice
        // button show this.
        willHear("买 牛奶");
        hold(plus, 10, 10);
        assertEquals("买牛奶", input.getText().toString());
        send();

        willHear("明天 开会");
        plus.performClick();
        home.findViewById(R.id.ideaMoreVoiceIV).performClick();
        idle();
        assertEquals("明天开会", input.getText().toString());
        send();

        // Nothing heard: an empty input, and sending it adds nothing.
        willHear("");
        hold(plus, 10, 10);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ideaInputView).getVisibility());
        assertEquals("", input.getText().toString());
        send();
        // This test never logs in, and both dictated entries are stored with 3.
        assertEquals(Arrays.asList("买牛奶 3", "明天开会 3"), stored());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addPhotoIdeasFromTheAlbumAndTheCamera() throws Exception {
        // Registers MediaScanner for MediaStore's authority, so the app's media-store calls in
        // this test reach it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        open();
        logIn();
        home.findViewById(R.id.plusView).performClick();
        home.findViewById(R.id.ideaMoreChooseImageIV).performClick();
        // A cancelled pick stores nothing.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(), stored());
        home.findViewById(R.id.ideaMoreChooseImageIV).performClick();
        // The album answers OK with the Uri of a red picture written to a temp file.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture(File.createTempFile("album", ".jpg"), Color.RED))));
        String album = stored().get(0);
        idle();
        home.findViewById(R.id.plusView).performClick();
        home.findViewById(R.id.ideaMoreTakePhotoIV).performClick();
        Intent camera = shadowOf(home).getNextStartedActivity();
        // The camera intent names its output file in EXTRA_OUTPUT. The test writes the blue
        // picture there itself, then answers OK with no data.
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.BLUE);
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        String photo = stored().get(1);

        // New type-1 ideas of the pictures' paths; once uploaded, of their addresses.
        assertEquals(Arrays.asList("image", "image"), shown());
        assertTrue(album.endsWith(" 3") && photo.endsWith(" 3"));
        assertTypes();
        String[] local = {album.split(" ")[0], photo.split(" ")[0]};
        // Waits until both entries hold an image address with 0. Each address must then end with
        // the name of its local file.
        StandIn.idleUntil(() -> stored().toString().matches("\\[http://images.example/\\S+ 0, http://images.example/\\S+ 0]"));
        assertTypes();
        int[] colours = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            String url = "http://images.example/" + new File(local[i]).getName();
            assertEquals(url + " 0", stored().get(i));
            assertTrue(serverCards().contains(url));
            assertEquals(2, serverCards().size());
            try (InputStream in = new URL(url).openStream()) {
                byte[] bytes = in.readAllBytes();
                for (Bitmap image : new Bitmap[]{BitmapFactory.decodeFile(local[i]),
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length)}) {
                    assertEquals(64, image.getWidth());
                    assertEquals(48, image.getHeight());
                    // Masking with 0xE0E0E0 keeps the top three bits of each channel, which
                    // tolerates JPEG loss. The local file and the downloaded bytes must both be
                    // 64×48 with the right colour at the centre.
                    assertEquals(colours[i] & 0xE0E0E0, image.getPixel(32, 24) & 0xE0E0E0);
                }
            }
        }
    }

    /** A picture's idea is local while it holds a path and remote once it holds its address. */
    private void assertTypes() {
        // Checks every idea of the record: content starting with "http" must be REMOTE_IMAGE, and
        // anything else LOCAL_IMAGE.
        for (IdeaItem idea : IDeaSingleDBController.instance(app, Constants.DB_NAME).db_getRecordIdeas()) {
            assertEquals(idea.content.startsWith("http") ? IdeaItem.IdeaType.REMOTE_IMAGE
                    : IdeaItem.IdeaType.LOCAL_IMAGE, idea.type);
        }
    }

    /** Swipes the row left, which opens its menu, and taps the menu's item. */
    private void swipeAndTap(int position, int item) {
        swipe(position).getChildAt(item).performClick();
        idle();
    }

    /** Swipes the row left, which opens its menu; returns the menu. */
    private ViewGroup swipe(int position) {
        RecyclerView list = home.findViewById(R.id.ideaLV);
        View row = row(position);
        // The touch starts at 90% of the list's width, at the row's vertical middle. It uses list
        // coordinates because the events go to the list.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() * 0.9f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Sends ten moves of 25 px, 16 ms apart, then lifts 250 px left at 176 ms. Twenty idles
        // let the menu finish opening.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 16 * step, MotionEvent.ACTION_MOVE, x - 25 * step, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 176, MotionEvent.ACTION_UP, x - 250, y, 0));
        for (int frame = 0; frame < 20; frame++) {
            idle();
        }
        // Returns the row's swipe_right container. In these tests item 0 edits and item 1 deletes.
        return row.findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_right);
    }

    @Test
    public void editATextIdea() throws Exception {
        open();
        logIn();
        say("one");
        say("two");
        say("three");
        StandIn.idleUntil(() -> stored().equals(Arrays.asList("one 0", "two 0", "three 0")));

        // Item 0 on row 1 loads "two" into the input. Sending then replaces that idea in place
        // instead of adding one.
        swipeAndTap(1, 0);
        EditText input = home.findViewById(R.id.ideaInputET);
        assertEquals("two", input.getText().toString());
        input.setText("two, better");
        send();

        assertEquals(Arrays.asList("one", "two, better", "three"), shown());
        StandIn.idleUntil(() -> stored().equals(Arrays.asList("one 0", "two, better 0", "three 0")));
        assertEquals(Arrays.asList("one", "two, better", "three"), serverCards());
    }

    @Test
    public void anEditIsKeptWhileOtherIdeasAreDeletedOrEdited() throws Exception {
        open();
        logIn();
        for (String idea : new String[]{"one", "two", "three", "four"}) {
            say(idea);
        }
        StandIn.idleUntil(() -> stored().equals(Arrays.asList("one 0", "two 0", "three 0", "four 0")));
        // Remembers the record's version before the delete below.
        int version = db().db_getSingleProject(-1L).version;

        // "one" is open for editing when "four" is deleted (its answer moves the record's version);
        // each menu closes as frames are drawn.
        swipeAndTap(0, 0);
        frames(home, 20);
        swipeAndTap(3, 1);
        frames(home, 20);
        // Waits for the delete's answer before the edit of "one" is sent.
        StandIn.idleUntil(() -> db().db_getSingleProject(-1L).version == version + 1);
        EditText input = home.findViewById(R.id.ideaInputET);
        input.setText("one, better");
        // "three" is opened for editing before the upload of "one" answers. The first swipe after
        // a delete only closes the deleted row's menu.
        swipe(2);
        frames(home, 20);
        // This second swipe opens the menu of "three", which stays open while Enter sends "one,
        // better".
        ViewGroup menu = swipe(2);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The list lays out the changed row, as the next frame does, before the tap.
        View list = home.findViewById(R.id.ideaLV);
        // Measures and lays out the list with exactly its current bounds.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        menu.getChildAt(0).performClick();
        StandIn.idleUntil(() -> stored().get(0).equals("one, better 0"));
        input.setText("three, better");
        send();

        // After the delete and both edits, the stored list and the server hold the same three
        // ideas in order.
        StandIn.idleUntil(() -> stored().equals(Arrays.asList("one, better 0", "two 0", "three, better 0")));
        assertEquals(Arrays.asList("one, better", "two", "three, better"), serverCards());
    }

    @Test
    public void deleteAnIdeaBySwiping() throws Exception {
        open();
        logIn();
        say("keep");
        say("drop");
        say("also keep");
        // Waits until all three are stored and on the server, so the delete has a server copy to
        // remove.
        StandIn.idleUntil(() -> stored().size() == 3 && serverCards().size() == 3);

        // Item 1 on row 1 deletes "drop". Rows and storage change at once, while the server's
        // removal is awaited.
        swipeAndTap(1, 1);

        assertEquals(Arrays.asList("keep", "also keep"), shown());
        assertEquals(Arrays.asList("keep 0", "also keep 0"), stored());
        StandIn.idleUntil(() -> serverCards().equals(Arrays.asList("keep", "also keep")));
    }

    private void tick(int position) {
        // Clicks the row's checkbox, toggling its tick in edit mode.
        row(position).findViewById(R.id.ideaCB).performClick();
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        idle();
    }

    @Test
    public void deleteSeveralIdeas() throws Exception {
        open();
        click(R.id.editIV);
        click(R.id.menuIV);
        // With no ideas, the delete in edit mode only shows a toast, and done never appears.
        assertEquals(home.getString(R.string.error_delete_no_items), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, home.findViewById(R.id.doneTV).getVisibility());

        say("a");
        say("b");
        say("c");
        click(R.id.editIV);
        click(R.id.menuIV);
        // With ideas but none ticked, the delete shows the other toast.
        assertEquals(home.getString(R.string.error_delete_no_chooice_items), ShadowToast.getTextOfLatestToast());
        tick(0);
        tick(2);
        // Ticking rows 0 and 2 deletes "a" and "c", leaving "b".
        click(R.id.menuIV);
        assertEquals(Arrays.asList("b"), shown());
        assertEquals(Arrays.asList("b 3"), stored());

        say("d");
        click(R.id.editIV);
        // selectCB ticks every row, so the delete also removes the newer "d" and empties the list.
        click(R.id.selectCB);
        click(R.id.menuIV);
        assertEquals(Arrays.asList(), shown());
        assertEquals(Arrays.asList(), stored());
    }

    @Test
    public void batchDeleteTakesOnlyTheIdeasTickedAtThatTime() throws Exception {
        open();
        say("a");
        say("b");
        say("c");
        say("d");

        // Ticks dropped by Done and by Back are gone.
        click(R.id.editIV);
        tick(0);
        click(R.id.doneTV);
        click(R.id.editIV);
        tick(1);
        home.onBackPressed();
        click(R.id.editIV);
        tick(2);
        // Only row 2's tick is still live when the delete runs, so only "c" goes.
        click(R.id.menuIV);
        assertEquals(Arrays.asList("a 3", "b 3", "d 3"), stored());
        assertEquals(Arrays.asList("a", "b", "d"), shown());

        // Select all, then untick one: that one stays.
        click(R.id.editIV);
        click(R.id.selectCB);
        // Unticking row 0 after select all spares "a".
        tick(0);
        click(R.id.menuIV);
        assertEquals(Arrays.asList("a 3"), stored());
        assertEquals(Arrays.asList("a"), shown());
    }

    @Test
    public void copyAnIdeaByLongPress() throws Exception {
        open();
        for (int i = 0; i < 12; i++) {
            say("idea " + i);
        }
        // Scrolled back to the top, the rows come from holders recycled on the way.
        RecyclerView list = home.findViewById(R.id.ideaLV);
        // Scrolls up 40 px at a time until the list can go no higher, so row 0 is a recycled
        // holder.
        while (list.canScrollVertically(-1)) {
            list.scrollBy(0, -40);
            idle();
        }
        View row = row(0);

        // A long press at row 0's centre opens a dialog. Picking its first item must put that
        // row's text on the clipboard.
        hold(list, list.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("复制", choices.getAdapter().getItem(0).toString());
        choices.performItemClick(choices.getChildAt(0), 0, 0);

        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("idea 0", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theTutorialShowsOnceAndEachTapAdvancesIt() throws Exception {
        open();
        PopupWindow tutorial = shadowOf(app).getLatestPopupWindow();
        View window = tutorial.getContentView().getRootView();
        // Sends four taps, each a down and up on the popup's root view. The popup must be showing
        // before each tap and hidden after the last.
        for (int step = 0; step < 4; step++) {
            assertTrue(tutorial.isShowing());
            long now = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
            idle();
        }
        assertFalse(tutorial.isShowing());

        controller.pause().stop().destroy();
        open();
        // After reopening, the latest popup is still the same object and is not showing, so the
        // tutorial did not show again.
        assertSame(tutorial, shadowOf(app).getLatestPopupWindow());
        assertFalse(tutorial.isShowing());
    }

    @Test
    public void theDocsTutorialShowsOverDocsAfterTheHomeScreenIsRecreatedWithItsTutorialOpen() throws Exception {
        open();
        // Recreation gives a new activity instance, so home is fetched again from the controller.
        controller.recreate();
        home = controller.get();
        idle();
        home.findViewById(R.id.ideaDocsITV).performClick();
        Activity docs = next(home).get();

        PopupWindow tutorial = shadowOf(app).getLatestPopupWindow();
        assertTrue(tutorial.isShowing());
        // The popup's window token is the token of docs' decor view, so it is attached over docs.
        assertSame(docs.getWindow().getDecorView().getWindowToken(),
                ((WindowManager.LayoutParams) tutorial.getContentView().getRootView().getLayoutParams()).token);
    }
}
