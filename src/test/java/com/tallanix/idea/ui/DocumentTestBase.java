package com.tallanix.idea.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.EditText;
import android.widget.TextView;

import com.tallanix.idea.AppTestBase;
import com.tallanix.idea.R;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.utils.circle.TagInfo;
import com.tallanix.idea.utils.reference.NMIDeaReference;
import com.tallanix.idea.widgets.IDeaCardView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Documents are made on a phone-sized screen, starting from the home screen. Drags need
 * Robolectric's default graphics mode: there View.startDrag reaches the window session, which
 * keeps the ClipData the app built, and the test plays the system's part by handing the window
 * the drag events.
 */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public abstract class DocumentTestBase extends AppTestBase {
    protected ActivityController<MainActivity> homeScreen;
    protected MainActivity home;

    /** Signs up and fetches the profile, as the app does after registering. */
    protected void logIn() throws Exception {
        signUp();
    }

    /** Opens the home screen and records these ideas with its plus button. */
    protected void homeWith(String... ideas) throws Exception {
        homeScreen = launch();
        home = homeScreen.get();
        idle();
        for (String idea : ideas) {
            home.findViewById(R.id.plusView).performClick();
            send(home, idea);
        }
    }

    /** Types into the input bar and presses Enter. */
    protected static void send(Activity activity, String text) {
        EditText field = activity.findViewById(R.id.ideaInputET);
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    protected static <T extends Activity> T follow(Activity from) throws Exception {
        return AppTestBase.<T>next(from).get();
    }

    /** A new document from the home screen's import icon. */
    protected TidyUpActivity newDocument() throws Exception {
        home.findViewById(R.id.importIV).performClick();
        return follow(home);
    }

    /** The n-th card (or plus) on the circle. */
    protected static View child(Activity tidy, boolean plus, int n) {
        ViewGroup circle = tidy.findViewById(R.id.ideaMindView);
        for (int i = 0; i < circle.getChildCount(); i++) {
            if (((TagInfo) circle.getChildAt(i).getTag()).isPlus == plus && n-- == 0) {
                return circle.getChildAt(i);
            }
        }
        throw new AssertionError("no such " + (plus ? "plus" : "card"));
    }

    /** What the cards on the circle hold (text, or an image's path), in circle order. */
    protected static List<String> cards(Activity tidy) {
        List<String> contents = new ArrayList<>();
        ViewGroup circle = tidy.findViewById(R.id.ideaMindView);
        for (int i = 0; i < circle.getChildCount(); i++) {
            if (circle.getChildAt(i) instanceof IDeaCardView) {
                contents.add(((IDeaCardView) circle.getChildAt(i)).getContent());
            }
        }
        return contents;
    }

    /** The card on the circle that holds this. */
    protected static View card(Activity tidy, String content) {
        ViewGroup circle = tidy.findViewById(R.id.ideaMindView);
        for (int i = 0; i < circle.getChildCount(); i++) {
            View child = circle.getChildAt(i);
            if (child instanceof IDeaCardView && content.equals(((IDeaCardView) child).getContent())) {
                return child;
            }
        }
        throw new AssertionError("no card " + content);
    }

    /** The idea list at the bottom of tidy-up. */
    protected static View listIdea(Activity tidy, int position) {
        ViewGroup list = tidy.findViewById(R.id.ideaLV);
        return list.getChildAt(position).findViewById(R.id.rl_content);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the first plus of the circle and sends this text into it. */
    protected static void addCard(Activity tidy, String text) {
        child(tidy, true, 0).performClick();
        send(tidy, text);
        // From five cards on the circle snaps into place and takes no clicks meanwhile.
        frames(tidy, 20);
    }

    /** Taps the first plus, picks a new photo from the gallery; returns the picked file. */
    protected static File addPhoto(Activity tidy) throws Exception {
        child(tidy, true, 0).performClick();
        tidy.findViewById(R.id.ideaMoreChooseImageIV).performClick();
        File photo = File.createTempFile("photo", ".jpg");
        ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(tidy).receiveResult(shadowOf(tidy).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        frames(tidy, 20);
        return photo;
    }

    /**
     * Long-presses source, which starts the app's drag, and lets it go over the middle of target:
     * the window gets what the system sends (started, location, drop with the app's ClipData,
     * ended).
     */
    protected static void drag(Activity activity, View source, View target) {
        ShadowWindowManagerGlobal.clearLastDragClipData();
        source.performLongClick();
        drop(activity, ShadowWindowManagerGlobal.getLastDragClipData(), target);
    }

    /** A drag of this clip, let go over the middle of target, as the system sends it. */
    protected static void drop(Activity activity, ClipData clip, View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        ViewRootImpl window = activity.getWindow().getDecorView().getViewRootImpl();
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(clip.getDescription()).build());
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION)
                .setX(x).setY(y).build());
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(x).setY(y).setClipData(clip).build());
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED)
                .setResult(true).build());
        frames(activity, 20);
    }

    /** The contents of these ideas, in order. */
    protected static List<String> contents(List<IdeaItem> ideas) {
        List<String> texts = new ArrayList<>();
        for (IdeaItem idea : ideas == null ? new ArrayList<IdeaItem>() : ideas) {
            texts.add(idea.content);
        }
        return texts;
    }

    /** The message of the dialog on top. */
    protected static String dialogMessage() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    /** What the stand-in keeps for the logged-in user, through the API the app uses. */
    protected static JSONObject server(String path) throws Exception {
        return api("GET", "app_web/mb/" + path, NMIDeaReference.instance().loginToken(), null);
    }

    /** The user's documents on the stand-in, without the "record" document (-1) every account has. */
    protected static List<JSONObject> serverDocuments() throws Exception {
        JSONArray articles = server("getdoclist/0/100").getJSONArray("articles");
        List<JSONObject> documents = new ArrayList<>();
        for (int i = 0; i < articles.length(); i++) {
            if (!"-1".equals(articles.getJSONObject(i).getString("article_id"))) {
                documents.add(articles.getJSONObject(i));
            }
        }
        return documents;
    }
}
