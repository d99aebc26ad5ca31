package com.tallanix.idea;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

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

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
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
