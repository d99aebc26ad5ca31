package com.tallanix.idea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.iflytek.cloud.SpeechRecognizer;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.database.IDeaSingleDBController;
import com.tallanix.idea.model.LoginModel;
import com.tallanix.idea.model.UserModel;
import com.tallanix.idea.utils.ActivityTerminateManager;
import com.tallanix.idea.utils.IDeaItemUtils;
import com.tallanix.idea.utils.reference.NMIDeaReference;
import com.tallanix.idea.utils.sync.LocalSyncTools;
import com.tallanix.idea.utils.tutorial.TutorialPopupWindowManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

/**
 * Each test starts like a fresh install: Robolectric gives a new application, files and
 * preferences, and the app's process-wide singletons, which outlive a test in the same sandbox,
 * are dropped here. The stand-in servers are up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> type : new Class<?>[]{IDeaSingleDBController.class, LocalSyncTools.class,
                TutorialPopupWindowManager.class, IDeaItemUtils.class, ActivityTerminateManager.class,
                NMIDeaReference.class}) {
            for (String name : new String[]{"sInstance", "sDefaultInstance"}) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(null, null);
                } catch (NoSuchFieldException ignored) {
                }
            }
        }
        NMIDeaReference.instance().setAppContext(app);
        Constants.DB_NAME = Constants.DB_DEFAULT_NAME;
        StandIn.start();
    }

    /**
     * Registers a new account with the app's LoginModel (the code read from the stand-in), which
     * leaves the app logged in as it, its database named by the uid, and fetches the profile as
     * the app does after registering. Returns the phone; the password is "secret".
     */
    protected String signUp() throws Exception {
        String phone = String.format("138%08d", new Random().nextInt(100000000));
        int[] result = new int[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = msg.arg1 == MobileWebApi.SUCCESS ? 1 : -1;
            }
        };
        LoginModel.fetchVerifyCode(app, handler, "{\"phone\":\"" + phone + "\",\"type\":1}");
        StandIn.idleUntil(() -> result[0] != 0);
        result[0] = 0;
        LoginModel.register(app, handler, String.format(
                "{\"phone\":\"%s\",\"password\":\"secret\",\"verification_code\":\"%s\"}",
                phone, StandIn.verificationCode(phone)));
        StandIn.idleUntil(() -> result[0] != 0);
        if (result[0] != 1) {
            throw new AssertionError("sign-up refused");
        }
        fetchProfile();
        return phone;
    }

    /** Reads the user's profile from the server with the app's UserModel, as login does. */
    protected void fetchProfile() throws Exception {
        boolean[] done = new boolean[1];
        UserModel.fetchUserInfo(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                done[0] = true;
            }
        });
        StandIn.idleUntil(() -> done[0]);
    }

    /** Calls the stand-in's API; returns its data, or throws with its message when refused. */
    protected static JSONObject api(String method, String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://server.example:8081/" + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("authorization", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (answer.getInt("code") != 0) {
                throw new IllegalStateException(answer.getString("msg"));
            }
            return answer.getJSONObject("data");
        }
    }

    /** What the speech stand-in hears from now on: the words, in a file of their own. */
    protected static void willHear(String words) throws Exception {
        File heard = File.createTempFile("speech", ".txt");
        Files.write(heard.toPath(), words.getBytes(StandardCharsets.UTF_8));
        System.setProperty(SpeechRecognizer.INPUT_PROPERTY, heard.getPath());
    }

    @After
    public void hearNothing() {
        System.clearProperty(SpeechRecognizer.INPUT_PROPERTY);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The database the app uses now. */
    protected IDeaSingleDBController db() {
        return IDeaSingleDBController.instance(app, Constants.DB_NAME);
    }

    /** Opens the next screen the given one started, from the intent it built, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
        StandIn.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
        idle();
        return next;
    }

    /**
     * Lets time pass in 20 ms frames, drawing each at its own time, as animations, scrolls and
     * layouts need.
     */
    protected static void frames(Activity activity, int count) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        try {
            Field attachInfo = View.class.getDeclaredField("mAttachInfo");
            attachInfo.setAccessible(true);
            Object info = attachInfo.get(root);
            Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
            drawingTime.setAccessible(true);
            for (int frame = 0; frame < count; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                drawingTime.setLong(info, SystemClock.uptimeMillis());
                root.draw(new Canvas(bitmap));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher's intent for this package, resolved from the manifest. */
    protected Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the launcher activity as the launcher does: create, start, resume, visible. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Intent intent = launcherIntent();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }
}
