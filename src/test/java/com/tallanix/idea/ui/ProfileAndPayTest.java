/*
 * Drives the profile and membership screens with Robolectric as a user would, and checks what the
 * server then reports through user/info and the orders endpoint. The profile test sets a nickname
 * and signature, then uploads an avatar twice: once from an album file, through a GET_CONTENT
 * result, and once from a camera capture written to the output Uri the app chose. Each time it
 * compares the downloaded avatar with BitmapUtils.getImageBytes of the source file, then logs out
 * and in again to see the profile restored. pickAvatar opens the avatar choice dialog and returns
 * the intent the activity started; uploadAvatar hands back a result and waits until the spinner
 * hides.
 */
package com.tallanix.idea.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tallanix.idea.MediaScanner;
import com.tallanix.idea.R;
import com.tallanix.idea.StandIn;
import com.tallanix.idea.utils.BitmapUtils;
import com.tallanix.idea.utils.reference.NMIDeaReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/** The profile with its avatar, and the membership screen. */
public class ProfileAndPayTest extends ScreenTestBase {

    @Test
    public void editTheProfileWithAnAvatarFromTheAlbumAndFromTheCamera() throws Exception {
        // The phone number is kept because the later login screen has to type it.
        String phone = loggedIn();
        // Granted before the screens start, so opening either avatar source is not held up by a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> homeScreen = launch();
        MainActivity home = homeScreen.get();
        click(home, R.id.ideaMineITV);
        ProfileActivity profile = next(home, ProfileActivity.class).get();
        // With no nickname, saving shows a toast at once; clickForToast checks that exactly one
        // new toast appeared.
        assertEquals("请填写昵称", clickForToast(profile, R.id.profileSaveTV));
        type(profile, R.id.profileNickNameET, "Lin");
        type(profile, R.id.profileSignET, "ideas at dawn");

        File album = new File(app.getCacheDir(), "album.png");
        // A 40x30 RGB picture saved as PNG in the cache directory stands for the album file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", album);
        // Item 1 of the avatar dialog is the album, which starts an ACTION_GET_CONTENT request.
        Intent pick = pickAvatar(profile, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The result carries the album file's Uri; uploadAvatar asserts the spinner is up, then
        // idles until it hides.
        uploadAvatar(profile, pick, new Intent().setData(Uri.fromFile(album)));
        assertEquals(string(R.string.profile_update_success), nextToast(() -> click(profile, R.id.profileSaveTV)));
        // Read back with the app's own login token, as any other request would do it.
        JSONObject user = api("GET", "app_web/mb/user/info", NMIDeaReference.instance().loginToken(), null)
                .getJSONObject("user");
        assertEquals("Lin", user.getString("user_name"));
        assertEquals("ideas at dawn", user.getString("signature"));
        String avatar = user.getString("avatar");
        assertTrue(avatar.startsWith("http://avatars.example/"));
        // The stored avatar must equal, byte for byte, what getImageBytes(path, 16, 8, 4) produces
        // from the album file.
        assertArrayEquals(BitmapUtils.getImageBytes(album.getAbsolutePath(), 16, 8, 4), download(avatar));

        // The camera writes where the app asks; a device's media scanner answers for the file.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // Item 0 is the camera; its intent carries EXTRA_OUTPUT, the Uri where the photo has to
        // land.
        Intent camera = pickAvatar(profile, 0);
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing a 50x50 JPEG at that Uri's path plays the camera's part before the result comes
        // back.
        ImageIO.write(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo.getPath()));
        // The result has no data intent, so the upload can only read the photo from the output
        // Uri.
        uploadAvatar(profile, camera, null);
        // The toast's text was already checked in the album round; here it only marks that the
        // save finished.
        nextToast(() -> click(profile, R.id.profileSaveTV));
        String cameraAvatar = api("GET", "app_web/mb/user/info", NMIDeaReference.instance().loginToken(), null)
                .getJSONObject("user").getString("avatar");
        assertArrayEquals(BitmapUtils.getImageBytes(photo.getPath(), 16, 8, 4), download(cameraAvatar));

        // A fresh user/info, as the next login fetches it, shows the profile again.
        logOut(homeScreen);
        // logOut resumes the home screen, so its login entry can be tapped straight away.
        click(home, R.id.ideaLoginTV);
        LoginActivity login = next(home, LoginActivity.class).get();
        type(login, R.id.phoneET, phone);
        type(login, R.id.passwordET, "secret");
        nextToast(() -> click(login, R.id.loginBtn));
        click(home, R.id.ideaMineITV);
        ProfileActivity again = next(home, ProfileActivity.class).get();
        // These fields are filled from the user/info fetched at this new login.
        assertEquals("Lin", ((EditText) again.findViewById(R.id.profileNickNameET)).getText().toString());
        assertEquals("ideas at dawn", ((EditText) again.findViewById(R.id.profileSignET)).getText().toString());
        // The cached user holds the camera avatar, the most recent of the two uploads.
        assertEquals(cameraAvatar, NMIDeaReference.instance().getUserItem().avatar);
    }

    @Test
    public void anAvatarWithoutAnUploadTokenLeavesNoSpinner() throws Exception {
        loggedIn();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity home = this.<MainActivity>launch().get();
        click(home, R.id.ideaMineITV);
        ProfileActivity profile = next(home, ProfileActivity.class).get();
        // The server has ended this login meanwhile, so user/uptoken is refused.
        api("POST", "app_web/mb/user/logout", NMIDeaReference.instance().loginToken(), null);
        File album = new File(app.getCacheDir(), "album.png");
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", album);
        Intent pick = pickAvatar(profile, 1);
        // nextToast idles the main Looper until the refusal toast appears after the album result
        // is delivered.
        String refusal = nextToast(() -> shadowOf(profile).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(album))));
        assertEquals("请先登录", refusal);
        // Drains the main Looper so any pending dismissal has run before the spinner is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the spinner stays up", ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * choice is the index in the avatar dialog's list; idling lets the item click start its
     * activity, and the started intent is taken off the queue so the next call sees a new one.
     */
    private static Intent pickAvatar(ProfileActivity profile, int choice) {
        click(profile, R.id.profileAvatarIV);
        shadowOf(latestAlert().getListView()).performItemClick(choice);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(profile).getNextStartedActivityForResult().intent;
    }

    /**
     * request must be the intent pickAvatar returned; the spinner has to be showing right after
     * the result, and its hiding marks the end of the upload.
     */
    private static void uploadAvatar(ProfileActivity profile, Intent request, Intent result) throws Exception {
        shadowOf(profile).receiveResult(request, Activity.RESULT_OK, result);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        StandIn.idleUntil(() -> !spinner.isShowing());
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void payFromTheLevelBadgeHandsTheOrderToWeChatAndTheUserStaysANormalMember() throws Exception {
        loggedIn();
        MainActivity home = this.<MainActivity>launch().get();
        TextView level = home.findViewById(R.id.levelTV);
        // A freshly signed-up user shows the normal level.
        assertEquals(string(R.string.level_normal), level.getText().toString());
        click(home, R.id.levelLL);
        ActivityController<UserPayActivity> payScreen = next(home, UserPayActivity.class);
        UserPayActivity pay = payScreen.get();
        // Waits until the title reads title_pay, the sign that the screen has finished loading.
        StandIn.idleUntil(() -> string(R.string.title_pay).equals(((TextView) pay.findViewById(R.id.titleTV)).getText().toString()));
        assertEquals(View.GONE, pay.findViewById(R.id.dateTV).getVisibility());

        click(pay, R.id.payBtn);
        String uid = NMIDeaReference.instance().loginUserId();
        // Waits for exactly one order under this user id, with the spinner gone.
        StandIn.idleUntil(() -> orders(uid).length() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        // NOTPAY, because no payment ever completed.
        assertEquals("NOTPAY", orders(uid).getJSONObject(0).getString("trade_state"));
        boolean refused = false;
        // The WeChat SDK logs under this tag; a "sendReq failed" entry shows the order reached
        // sendReq and was refused there.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            refused |= log.msg.startsWith("sendReq failed");
        }
        assertTrue(refused);
        // The pay screen opened no other screen after the refusal.
        assertNull(shadowOf(pay).getNextStartedActivity());

        // Coming back to the screen asks nothing: no order was sent to be paid.
        payScreen.pause().resume();
        // Runs the work queued by the pause and resume before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.title_pay), ((TextView) pay.findViewById(R.id.titleTV)).getText().toString());
        // The member's state on the server is still normal.
        assertEquals("normal", api("GET", "app_web/mb/user/info", NMIDeaReference.instance().loginToken(), null)
                .getJSONObject("user").getString("state"));

        // Settings shows the same level, and its level row also opens UserPayActivity, which next
        // asserts.
        click(home, R.id.ideaSettingITV);
        SettingActivity settings = next(home, SettingActivity.class).get();
        assertEquals(string(R.string.level_normal), ((TextView) settings.findViewById(R.id.levelTV)).getText().toString());
        click(settings, R.id.levelRL);
        next(settings, UserPayActivity.class);
    }

    /**
     * Turns checked exceptions into AssertionError so the method can be called inside the
     * idleUntil condition.
     */
    private static JSONArray orders(String uid) {
        try {
            return api("GET", "stand_in/orders/" + uid, null, null).getJSONArray("orders");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
