/*
 * Launches the main activity with native drawing and lets the main looper run. It then checks the
 * first screen: the tutorial popup is showing, the plus button is visible and the idea list is
 * empty. It draws the decor view into a bitmap and writes it as a PNG under target/. Finally it
 * taps the menu icon, advances the looper frame by frame until the drawer is open, and checks that
 * all six drawer entries are shown.
 */
package com.tallanix.idea.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.tallanix.idea.AppTestBase;
import com.tallanix.idea.IDeaApplication;
import com.tallanix.idea.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Android creates IDeaApplication from the manifest and then the launcher activity.
 * Run alone (see README) it saves a picture of the home screen under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

    @Test
    public void theLauncherOpensTheHomeScreenWithItsTutorialAndItsDrawer() throws Exception {
        assertTrue(app instanceof IDeaApplication);
        ActivityController<MainActivity> controller = launch();
        MainActivity home = controller.get();
        // Runs the work the launch queued on the main thread, so the popup and the list are
        // settled before they are checked.
        shadowOf(Looper.getMainLooper()).idle();

        PopupWindow tutorial = shadowOf(app).getLatestPopupWindow();
        assertNotNull(tutorial);
        assertTrue(tutorial.isShowing());

        View root = home.getWindow().getDecorView();
        assertEquals(View.VISIBLE, home.findViewById(R.id.plusView).getVisibility());
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.ideaLV)).getAdapter().getItemCount());
        File picture = new File("target/home-screen.png");
        // The bitmap takes the decor view's laid-out size. PNG is lossless, so the quality
        // argument of 100 has no effect on the pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen saved to " + picture.getAbsolutePath());

        home.findViewById(R.id.menuIV).performClick();
        // The drawer slides as frames are drawn.
        for (int frame = 0; frame < 30; frame++) {
            // Thirty steps of 20 ms give 600 ms of looper time. Each step is drawn, so the
            // drawer's slide has progressed before isDrawerOpen is asked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(new Canvas(bitmap));
        }
        DrawerLayout drawer = home.findViewById(R.id.ideaSlideView);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        for (int id : new int[]{R.id.ideaMineITV, R.id.ideaDocsITV, R.id.ideaMeetingITV, R.id.ideaHelpITV,
                R.id.ideaSettingITV, R.id.ideaLoginTV}) {
            assertTrue(home.findViewById(id).isShown());
        }
        // Takes the activity through its remaining lifecycle, so the test ends on a destroyed
        // screen.
        controller.pause().stop().destroy();
    }
}
