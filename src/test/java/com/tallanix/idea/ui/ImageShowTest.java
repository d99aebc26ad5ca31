/*
 * Two album pictures are added as image ideas on the home screen, and the first one is opened full
 * screen through the intent its row starts. The test saves that picture to the public pictures
 * folder, once while a plain file blocks the NMIDea folder and once without the block, and checks
 * the saved JPEG's size, colour and toast. The second picture's file is deleted before the screen
 * opens, so opening it must end in a toast.
 */
package com.tallanix.idea.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.tallanix.idea.R;
import com.tallanix.idea.StandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** J8: an image idea of the home list full screen, saved to the pictures. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageShowTest extends HomeTestBase {

    /**
     * Returns the intent the home activity started when the row's image was clicked, so a
     * full-screen activity can be built from it.
     */
    private Intent tapImage(int position) {
        row(position).findViewById(R.id.ideaContentIV).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void openAnImageIdeaFullScreenAndSaveIt() throws Exception {
        open();
        pickFromAlbum(picture(File.createTempFile("album", ".jpg"), Color.GREEN));
        pickFromAlbum(picture(File.createTempFile("album", ".jpg"), Color.RED));
        // A stored row reads "content status", so the text before the first space is the image's
        // file path; index 0 is the green picture added first.
        String kept = stored().get(0).split(" ")[0];
        // Removing the second picture's file now makes its later full-screen opening fail.
        new File(stored().get(1).split(" ")[0]).delete();

        ImageShowActivity show = Robolectric.buildActivity(ImageShowActivity.class, tapImage(0)).setup().get();
        ImageView image = show.findViewById(R.id.imageIV);
        // Saving is only tried once the picture has loaded into the view as a bitmap.
        StandIn.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);

        // A file stands where the pictures' NMIDea folder goes: nothing is saved, and it says not so.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "NMIDea");
        folder.getParentFile().mkdirs();
        // createNewFile returns true only when nothing stood at that path, so the blocking file is
        // known to be new.
        assertTrue(folder.createNewFile());
        show.findViewById(R.id.saveIV).performClick();
        StandIn.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // A failed save leaves the save icon showing and raises no toast.
        assertEquals(View.VISIBLE, show.findViewById(R.id.saveIV).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Without the blocking file the next save can create the folder.
        folder.delete();

        show.findViewById(R.id.saveIV).performClick();
        // The save icon going away marks a finished save.
        StandIn.idleUntil(() -> show.findViewById(R.id.saveIV).getVisibility() == View.GONE);

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "NMIDea/" + new File(kept).getName());
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(64, picture.getWidth());
        // Only the top three bits of each RGB channel are compared and alpha is dropped, because
        // JPEG shifts colours slightly: GREEN is 0xFF00FF00, which masks to 0x00E000.
        assertEquals(Color.GREEN & 0xE0E0E0, picture.getPixel(32, 24) & 0xE0E0E0);
        assertEquals("图片已成功保存至内存卡", ShadowToast.getTextOfLatestToast());

        // The second image's file is gone.
        Robolectric.buildActivity(ImageShowActivity.class, tapImage(1)).setup();
        StandIn.idleUntil(() -> "图片加载失败".equals(ShadowToast.getTextOfLatestToast()));
        // A failed opening of another image leaves the file saved earlier in place.
        assertTrue(saved.exists());
    }
}
