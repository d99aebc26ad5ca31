package com.tallanix.idea.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.tallanix.idea.AppTestBase;
import com.tallanix.idea.R;
import com.tallanix.idea.StandIn;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.database.IDeaSingleDBController;
import com.tallanix.idea.utils.reference.NMIDeaReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** The home screen as a person uses it: opened from the launcher, touched, typed into. */
public abstract class HomeTestBase extends AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity home;

    /** Opens the launcher screen; Android gives a shown window the focus, Robolectric does not. */
    protected void open() throws Exception {
        controller = launch();
        home = controller.get();
        controller.windowFocusChanged(true);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Logs in through the drawer's login link and the login screen with an account made by
     * signUp(), and comes back to the home screen.
     */
    protected void logIn() throws Exception {
        home.findViewById(R.id.ideaLoginTV).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller.pause().stop();
        String phone = signUp();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        ((EditText) login.get().findViewById(R.id.phoneET)).setText(phone);
        ((EditText) login.get().findViewById(R.id.passwordET)).setText("secret");
        login.get().onLoginClicked(null);
        StandIn.idleUntil(login.get()::isFinishing);
        login.pause().stop().destroy();
        controller.restart().resume();
        controller.windowFocusChanged(true);
        idle();
    }

    /** Plus, type, send with the keyboard's action. */
    protected void say(String text) {
        home.findViewById(R.id.plusView).performClick();
        ((EditText) home.findViewById(R.id.ideaInputET)).setText(text);
        send();
    }

    /** Sends what the input holds. */
    protected void send() {
        ((EditText) home.findViewById(R.id.ideaInputET)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
    }

    /** The texts of the rows on the screen, top to bottom; "image" for an image row. */
    protected List<String> shown() {
        idle();
        RecyclerView list = home.findViewById(R.id.ideaLV);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.ideaContentTV);
            texts.add(text == null ? "image" : text.getText().toString());
        }
        return texts;
    }

    protected View row(int position) {
        idle();
        return ((RecyclerView) home.findViewById(R.id.ideaLV)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The home list's rows in the database: content and status. */
    protected List<String> stored() {
        List<IdeaItem> items = IDeaSingleDBController.instance(app, Constants.DB_NAME).db_getRecordIdeas();
        List<String> rows = new ArrayList<>();
        for (int i = 0; items != null && i < items.size(); i++) {
            rows.add(items.get(i).content + " " + items.get(i).status);
        }
        return rows;
    }

    /** The record cards the stand-in server keeps for the logged-in user: text or image path. */
    protected static List<String> serverCards() {
        try {
            JSONArray cards = api("GET", "app_web/mb/getdoccards/-1/0/100", NMIDeaReference.instance().loginToken(), null)
                    .getJSONArray("cards");
            // Each idea goes up on its own, so the server holds them in the order they arrived;
            // the ids are the times they were written.
            TreeMap<Long, String> texts = new TreeMap<>();
            for (int i = 0; i < cards.length(); i++) {
                JSONObject card = cards.getJSONObject(i);
                texts.put(card.getLong("card_id"), card.optString("content").isEmpty() ? card.optString("image_path") : card.optString("content"));
            }
            return new ArrayList<>(texts.values());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Touches the view, holds it for longer than a long press, then lets go. */
    protected static void hold(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A 64x48 JPEG of one colour, as a camera or the album would give. */
    protected static File picture(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Input bar, album icon, and the album answers with this picture. */
    protected void pickFromAlbum(File picture) {
        home.findViewById(R.id.plusView).performClick();
        home.findViewById(R.id.ideaMoreChooseImageIV).performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        idle();
    }
}
