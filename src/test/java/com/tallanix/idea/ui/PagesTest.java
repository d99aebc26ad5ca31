/*
 * Checks screens that mostly hand off to others: the settings entries, the help, about and privacy
 * pages, and the mine and share screens, which the test starts with explicit intents. Each tap is
 * followed by next() with the expected class, so a tap that opens the wrong screen fails. Web
 * pages are checked by their title and the asset URL their WebView loaded.
 */
package com.tallanix.idea.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;
import android.widget.TextView;

import com.tallanix.idea.R;
import com.tallanix.idea.utils.DeviceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Feedback mail, help, about and privacy pages, and the two screens nothing starts. */
public class PagesTest extends ScreenTestBase {

    @Test
    public void feedbackMailHelpAboutAndPrivacy() throws Exception {
        MainActivity home = this.<MainActivity>launch().get();
        click(home, R.id.ideaSettingITV);
        SettingActivity settings = next(home, SettingActivity.class).get();

        click(settings, R.id.reportRL);
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body carries the device name and ends with the Android release.
        assertTrue(body, body.contains(DeviceUtil.getDeviceName()) && body.endsWith(Build.VERSION.RELEASE));
        // With no mail app on the device:
        shadowOf(app).checkActivities(true);
        // With checkActivities on, an intent nothing can resolve fails to start, and the tap ends
        // in the app's cannot-find toast.
        assertEquals(string(R.string.cannot_find_activity), clickForToast(settings, R.id.reportRL));

        click(settings, R.id.helpRL);
        // Help opens from settings and again from home, loading the same asset both times.
        assertPage(next(settings, HelpActivity.class).get(), R.string.mine_help_title, "help/help.html");
        click(settings, R.id.aboutRL);
        AboutActivity about = next(settings, AboutActivity.class).get();
        assertPage(about, R.string.mine_about_title, "about/about.html");
        click(about, R.id.aboutBackIV);
        // About's back icon finishes it.
        assertTrue(about.isFinishing());
        click(home, R.id.ideaHelpITV);
        assertPage(next(home, HelpActivity.class).get(), R.string.mine_help_title, "help/help.html");

        // Privacy is reached through login and then registration.
        click(home, R.id.ideaLoginTV);
        LoginActivity login = next(home, LoginActivity.class).get();
        click(login, R.id.registerTV);
        RegisterActivity register = next(login, RegisterActivity.class).get();
        click(register, R.id.privacyTV);
        assertPage(next(register, PrivacyActivity.class).get(), R.string.title_privacy, "privacy/privacy.html");
    }

    private void assertPage(Activity page, int title, String asset) {
        // Each page shows its title in titleTV and its content in the WebView aboutWV, loaded from
        // the app's assets.
        assertEquals(string(title), ((TextView) page.findViewById(R.id.titleTV)).getText().toString());
        assertEquals("file:///android_asset/" + asset,
                shadowOf((WebView) page.findViewById(R.id.aboutWV)).getLastLoadedUrl());
    }

    @Test
    public void mineScreenByExplicitIntent() throws Exception {
        MineActivity mine = Robolectric.buildActivity(MineActivity.class, new Intent(app, MineActivity.class))
                .setup().get();
        // Without a login, profile and settings lead to the login screen.
        click(mine, R.id.userTAV);
        // Without a login, profile and settings both lead to the login screen; the same entries
        // are checked again after loggedIn.
        next(mine, LoginActivity.class);
        click(mine, R.id.settingTAV);
        next(mine, LoginActivity.class);
        click(mine, R.id.helpTAV);
        next(mine, HelpActivity.class);
        click(mine, R.id.aboutTAV);
        next(mine, AboutActivity.class);
        // The same unresolved mail intent shows the toast here as in settings.
        shadowOf(app).checkActivities(true);
        assertEquals(string(R.string.cannot_find_activity), clickForToast(mine, R.id.reportTAV));
        click(mine, R.id.leftIV);
        assertTrue(mine.isFinishing());

        // After login, profile and settings open their own screens.
        loggedIn();
        MineActivity signedIn = Robolectric.buildActivity(MineActivity.class, new Intent(app, MineActivity.class))
                .setup().get();
        click(signedIn, R.id.userTAV);
        next(signedIn, ProfileActivity.class);
        click(signedIn, R.id.settingTAV);
        next(signedIn, SettingActivity.class);
    }

    @Test
    public void shareScreenByExplicitIntentPassesTheDocumentOn() throws Exception {
        // The id, name and date extras must reach both screens the share screen opens.
        Intent intent = new Intent(app, ShareActivity.class).putExtra("NMI_MINDMAP_LAUNCH_EXTRA", 42L)
                .putExtra("NMI_MINDMAP_LAUNCH_EXTRA_NAME", "Garden")
                .putExtra("NMI_MINDMAP_LAUNCH_EXTRA_DATE", "2024/05/01 10:00");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        click(share, R.id.shareTextTV);
        assertSameDocument(intent, shadowOf(share).getNextStartedActivity(), PaperActivity.class);
        click(share, R.id.shareImageTV);
        assertSameDocument(intent, shadowOf(share).getNextStartedActivity(), MindMapActivity.class);
        click(share, R.id.shareBackIV);
        assertTrue(share.isFinishing());
    }

    private static void assertSameDocument(Intent from, Intent to, Class<?> screen) {
        assertEquals(screen.getName(), to.getComponent().getClassName());
        // The -1 default makes a missing id fail instead of matching.
        assertEquals(42L, to.getLongExtra("NMI_MINDMAP_LAUNCH_EXTRA", -1));
        assertEquals(from.getStringExtra("NMI_MINDMAP_LAUNCH_EXTRA_NAME"), to.getStringExtra("NMI_MINDMAP_LAUNCH_EXTRA_NAME"));
        assertEquals(from.getStringExtra("NMI_MINDMAP_LAUNCH_EXTRA_DATE"), to.getStringExtra("NMI_MINDMAP_LAUNCH_EXTRA_DATE"));
    }
}
