package com.tallanix.idea.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import com.tallanix.idea.AppTestBase;
import com.tallanix.idea.R;
import com.tallanix.idea.StandIn;
import com.tallanix.idea.bean.IdeaItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/** Screens driven as a person does, and the stand-in's API read as another login would. */
public abstract class ScreenTestBase extends AppTestBase {

    /** Builds the screen the activity just started, from the intent it started it with. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws Exception {
        assertEquals(type.getName(), shadowOf(from).peekNextStartedActivity().getComponent().getClassName());
        return next(from);
    }

    /** Clicks and returns the toast that the click shows at once. */
    protected static String clickForToast(Activity activity, int id) {
        int shown = ShadowToast.shownToastCount();
        click(activity, id);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main Looper until a new toast shows, and returns its text. */
    protected static String nextToast(Runnable action) throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        action.run();
        StandIn.idleUntil(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    protected String string(int id) {
        return app.getString(id);
    }

    /** Types an idea into the home screen's input and sends it with Enter. */
    protected static void addIdea(MainActivity home, String text) throws InterruptedException {
        // An idea's id is the millisecond it was made in.
        Thread.sleep(2);
        click(home, R.id.plusView);
        EditText input = home.findViewById(R.id.ideaInputET);
        input.setText(text);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void clickDialogButton(int which) {
        latestAlert().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the verification code that the stand-in "sent" to the phone. */
    protected static String codeSentTo(String phone) throws Exception {
        String[] code = new String[1];
        StandIn.idleUntil(() -> {
            try {
                code[0] = StandIn.verificationCode(phone);
                return true;
            } catch (Exception notYet) {
                return false;
            }
        });
        return code[0];
    }

    protected static String newPhone() {
        return String.format("15%09d", new Random().nextInt(1000000000));
    }

    /** Signs up with the app's LoginModel and fetches the profile as the login screen does. */
    protected String loggedIn() throws Exception {
        return signUp();
    }

    /** Logs out from Settings, reached from the home screen's drawer, and comes back home. */
    protected static void logOut(ActivityController<MainActivity> homeScreen) throws Exception {
        MainActivity home = homeScreen.get();
        click(home, R.id.ideaSettingITV);
        homeScreen.pause();
        SettingActivity settings = next(home, SettingActivity.class).get();
        click(settings, R.id.logoutBtn);
        StandIn.idleUntil(settings::isFinishing);
        homeScreen.resume();
    }

    /** Logs in as another device would; returns the token. */
    protected static String otherLogin(String phone, String password) throws Exception {
        return api("POST", "app_web/mb/user/login", null,
                String.format("{\"phone\":\"%s\",\"password\":\"%s\"}", phone, password)).getString("token");
    }

    /** Registers on another device; returns its token. */
    protected static String registerElsewhere(String phone, String password) throws Exception {
        api("POST", "app_web/mb/user/phonecheck", null, String.format("{\"phone\":\"%s\",\"type\":1}", phone));
        return api("POST", "app_web/mb/user/reg", null, String.format(
                "{\"phone\":\"%s\",\"password\":\"%s\",\"verification_code\":\"%s\"}",
                phone, password, StandIn.verificationCode(phone))).getString("token");
    }

    /** Pushes a document from another device: id, name, version, then card id and text pairs. */
    protected static void pushDoc(String token, long id, String name, int version, Object... cards) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < cards.length; i += 2) {
            list.put(new JSONObject().put("card_id", cards[i]).put("article_id", String.valueOf(id))
                    .put("pre_pointer", String.valueOf(id)).put("content", cards[i + 1])
                    .put("created_at", "2024/05/01 10:00").put("is_del", 0));
        }
        JSONObject article = new JSONObject().put("article_id", String.valueOf(id)).put("article_name", name)
                .put("version", version).put("created_at", "2024/05/01 10:00").put("is_del", 0);
        api("POST", "app_web/mb/updatedocs", token,
                new JSONObject().put("articles", new JSONArray().put(article)).put("cards", list).toString());
    }

    /** The server's cards of a document, card id to text. */
    protected static TreeMap<Long, String> serverCards(String token, long id) throws Exception {
        JSONArray cards = api("GET", "app_web/mb/getdoccards/" + id + "/0/10000", token, null).getJSONArray("cards");
        TreeMap<Long, String> map = new TreeMap<>();
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            map.put(card.getLong("card_id"), card.optString("image_path").isEmpty()
                    ? card.getString("content") : card.getString("image_path"));
        }
        return map;
    }

    /** The server's version of a document, -1 when it has none. */
    protected static int serverVersion(String token, long id) throws Exception {
        JSONObject doc = serverDoc(token, id);
        return doc == null ? -1 : doc.getInt("version");
    }

    /** The server's entry of a document in the user's list, null when it has none. */
    protected static JSONObject serverDoc(String token, long id) throws Exception {
        JSONArray docs = api("GET", "app_web/mb/getdoclist/0/10000", token, null).getJSONArray("articles");
        for (int i = 0; i < docs.length(); i++) {
            if (docs.getJSONObject(i).getLong("article_id") == id) {
                return docs.getJSONObject(i);
            }
        }
        return null;
    }

    /** This device's cards of a document that are not deleted, card id to text. */
    protected TreeMap<Long, String> localCards(long id) {
        TreeMap<Long, String> map = new TreeMap<>();
        List<IdeaItem> items = db().db_getSyncUnstableMeetingIdeas(id);
        for (int i = 0; items != null && i < items.size(); i++) {
            if (items.get(i).status != 1) {
                map.put(items.get(i).id, items.get(i).content);
            }
        }
        return map;
    }
}
