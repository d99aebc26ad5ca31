package com.tallanix.idea;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.tallanix.idea.common.Constants;
import com.tallanix.idea.database.IDeaSingleDBController;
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
