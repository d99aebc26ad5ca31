/*
 * Exercises the two export tools reached from tidy-up, with real drawing. The paper tool shows an
 * indented outline and shares it as a UTF-8 text file. The mind map fits its layout, pans with one
 * finger, zooms with two and shares a PNG. Each test builds its document through the home screen
 * and tidy-up, opens a tool from the tool menu, and reads the shared file from the chooser intent
 * the activity started. The map's header is located by scanning rendered pixels for HEADER, both
 * on screen and in the saved picture; the last two tests cover shares that must fail.
 */
package com.tallanix.idea.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tallanix.idea.R;
import com.tallanix.idea.StandIn;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Drawn for real, so that the mind map's picture can be looked at. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest extends DocumentTestBase {
    /**
     * The exact ARGB value the map's header is drawn in. Pixels are compared with ==, so blended
     * edge pixels are not counted.
     */
    private static final int HEADER = 0xFFFFD54F;

    /** A document with "plan" (holding "train"), "pack" and, if asked, a photo. */
    private TidyUpActivity trip(boolean photo) throws Exception {
        homeWith();
        TidyUpActivity tidy = newDocument();
        addCard(tidy, "plan");
        addCard(tidy, "pack");
        if (photo) {
            addPhoto(tidy);
            tidy.onBackPressed();
        }
        // Tapping "plan" and adding "train" places train under plan, as the outline's indent later
        // shows. The back press leaves that level, so later cards land at the top again, and 60
        // frames let each change settle.
        card(tidy, "plan").performClick();
        frames(tidy, 60);
        addCard(tidy, "train");
        tidy.onBackPressed();
        frames(tidy, 60);
        return tidy;
    }

    /**
     * Opens the tool menu and taps the item. Returns the activity that started, after five frames
     * so its content has been laid out and drawn.
     */
    private static <T extends Activity> T openTool(TidyUpActivity tidy, int item) throws Exception {
        tidy.findViewById(R.id.toolLL).performClick();
        tidy.findViewById(item).performClick();
        T screen = follow(tidy);
        frames(screen, 5);
        return screen;
    }

    /** The file the chooser was asked to share. */
    private static File shared(Activity activity, String type) {
        // getNextStartedActivity consumes the started intent. The file's path comes from the
        // EXTRA_STREAM of the intent wrapped inside the chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void paperShowsTheIndentedOutlineAndSharesItAsAFreshTextFile() throws Exception {
        TidyUpActivity tidy = trip(true);
        PaperActivity paper = openTool(tidy, R.id.paperITV);
        assertEquals("新建项目", text(paper.getWindow().getDecorView(), R.id.titleTV));
        LinearLayout outline = paper.findViewById(R.id.contentLL);
        // There are four rows for plan, train, pack and the photo. Row 1, train, must be indented
        // by a left margin.
        assertEquals(4, outline.getChildCount());
        assertTrue(((ViewGroup.MarginLayoutParams) outline.getChildAt(1).getLayoutParams()).leftMargin > 0);

        paper.findViewById(R.id.paperShareTV).performClick();
        File file = shared(paper, "text/plain");
        assertEquals("NMIDea", file.getParentFile().getName());
        assertTrue(file.getName().matches("新建项目_\\d{12}\\.txt"));
        // The file has the title line, top-level cards as plain lines, and a child as two spaces
        // and a bullet. The photo becomes a fixed line of text.
        String outlineText = "新建项目\nplan\n  • train\npack\n图片暂时无法显示";
        assertEquals(outlineText, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // Changed and shared again in the same minute: the file says what the document says now.
        paper.finish();
        addCard(tidy, "tickets");
        openTool(tidy, R.id.paperITV).findViewById(R.id.paperShareTV).performClick();
        // Reads the same File object as before. The second share must therefore have rewritten
        // that file, which now ends with the top-level "tickets".
        assertEquals(outlineText + "\ntickets", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void theMindMapLaysOutPansZoomsAndSharesAPicture() throws Exception {
        TidyUpActivity tidy = trip(false);
        MindMapActivity map = openTool(tidy, R.id.ideaMapView);
        View layout = map.findViewById(R.id.scrollLayout);
        // Before any touch, the whole header must lie within the layout's width.
        Rect fitted = header(layout);
        assertTrue(fitted.width() > 0 && fitted.left >= 0 && fitted.right <= layout.getWidth());

        int[] at = new int[2];
        layout.getLocationInWindow(at);
        // Picks a point 300 px into the layout in both directions, in window coordinates because
        // the touches go to the decor view.
        float x = at[0] + 300;
        float y = at[1] + 300;
        touch(map, MotionEvent.ACTION_DOWN, x, y);
        touch(map, MotionEvent.ACTION_MOVE, x + 120, y + 80);
        touch(map, MotionEvent.ACTION_UP, x + 120, y + 80);
        Rect panned = header(layout);
        // A one-finger drag of (120, 80) must move the header by the same amount. The tolerance is
        // 2 px because header() samples every second pixel.
        assertEquals(fitted.left + 120, panned.left, 2);
        assertEquals(fitted.top + 80, panned.top, 2);

        touch(map, MotionEvent.ACTION_DOWN, x, y);
        // The second finger goes down 400 px right of the first. Its pointer index, 1, is shifted
        // into the action's upper bits.
        touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 400, y);
        // Six moves spread the fingers from 400 to 1000 px apart, a factor of 2.5. The header must
        // then be more than 1.5 times as wide as before.
        for (int step = 1; step <= 6; step++) {
            touch(map, MotionEvent.ACTION_MOVE, x, y, x + 400 + step * 100, y);
        }
        touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 1000, y);
        touch(map, MotionEvent.ACTION_UP, x, y);
        assertTrue(header(layout).width() > panned.width() * 1.5);

        // The picture is written to external storage, as the blocked-folder test shows, so the
        // permission is granted first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        map.findViewById(R.id.mapShareTV).performClick();
        // The share finishes after the click returns, so the test waits until a start is queued.
        // peek leaves that start for shared() to read.
        StandIn.idleUntil(() -> shadowOf(map).peekNextStartedActivity() != null);
        File file = shared(map, "image/png");
        assertTrue(file.getName().matches("新建项目_\\d{12}\\.png"));
        // The whole map at full size: the header's colour is at its place in the middle of the
        // left edge.
        BufferedImage picture = ImageIO.read(file);
        // Because the picture is wider than the on-screen layout, it cannot be a copy of the
        // screen. The pixel column at x = 100 must cross more than 100 header pixels.
        assertTrue(picture.getWidth() > layout.getWidth());
        int headers = 0;
        for (int py = 0; py < picture.getHeight(); py++) {
            headers += picture.getRGB(100, py) == HEADER ? 1 : 0;
        }
        assertTrue(headers > 100);
    }

    @Test
    public void sharingTheMindMapOfAnEmptyDocumentFailsWithoutAPicture() throws Exception {
        homeWith();
        MindMapActivity map = openTool(newDocument(), R.id.ideaMapView);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        map.findViewById(R.id.mapShareTV).performClick();
        // With no cards the share fails without waiting: the failure toast is shown and no chooser
        // is started.
        idle();
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void sharingTheMindMapFailsWhenItsPictureCanNotBeWritten() throws Exception {
        MindMapActivity map = openTool(trip(false), R.id.ideaMapView);
        // A file stands where the NMIDea folder goes.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "NMIDea").createNewFile());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        map.findViewById(R.id.mapShareTV).performClick();
        // Waits for either a toast or a started activity, so the assertions below decide which one
        // happened.
        StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(map).peekNextStartedActivity() != null);
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    /** Where the map's header is drawn within the layout. */
    private static Rect header(View layout) {
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // The box starts inverted, with left and top at Integer.MAX_VALUE and right and bottom at
        // -1. Each union pulls an edge out to a matching pixel; with no match, width() is
        // negative.
        Rect box = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1);
        // Stepping by 2 in both axes samples a quarter of the pixels, which is enough to bound a
        // solid header.
        for (int py = 0; py < bitmap.getHeight(); py += 2) {
            for (int px = 0; px < bitmap.getWidth(); px += 2) {
                if (bitmap.getPixel(px, py) == HEADER) {
                    box.union(px, py);
                }
            }
        }
        return box;
    }

    /** One touch event with a finger at each (x, y) given, in window coordinates. */
    private static void touch(Activity activity, int action, float... xy) {
        // Each pair of floats becomes one pointer, numbered from 0. An odd trailing value is
        // dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. Pressure, size and the touchscreen source make it
        // a finger touch, and two frames let the view react.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, count,
                properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        frames(activity, 2);
    }
}
