/*
 * Runs the account screens end to end in Robolectric against the StandIn servers: register, log
 * in, forgotten password, changed password and log out. Each form is first submitted with its
 * fields filled one at a time, and the expected validation toast is checked at each step. Then a
 * valid submission is checked for the toast and the screens it closes. Results are checked on the
 * server side too, through api and a separate login (otherLogin), not only on screen. For login,
 * the test also checks which ideas and documents moved between the device's databases and the
 * server.
 */
package com.tallanix.idea.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.bean.SingleProjectItem;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.database.IDeaSingleDBController;
import com.tallanix.idea.utils.reference.NMIDeaReference;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

/** Register, log in, forgotten and changed passwords, log out. */
public class AccountTest extends ScreenTestBase {

    @Test
    public void registerFromTheDrawersLoginEntry() throws Exception {
        MainActivity home = this.<MainActivity>launch().get();
        // The idea is added before any account exists; after registering it must appear among the
        // account's server cards.
        addIdea(home, "before the account");
        click(home, R.id.ideaLoginTV);
        LoginActivity login = next(home, LoginActivity.class).get();
        click(login, R.id.registerTV);
        RegisterActivity register = next(login, RegisterActivity.class).get();

        assertEquals(string(R.string.error_phone_empty), clickForToast(register, R.id.verifyCodeTV));
        // An empty phone is refused both by the code button and by the register button.
        assertEquals(string(R.string.error_phone_empty), clickForToast(register, R.id.registerBtn));
        String phone = newPhone();
        type(register, R.id.phoneET, phone);
        click(register, R.id.verifyCodeTV);
        String code = codeSentTo(phone);
        assertEquals(string(R.string.error_verify_code_empty), clickForToast(register, R.id.registerBtn));
        // The wrong code always differs from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        type(register, R.id.verifyCodeET, code.equals("000000") ? "111111" : "000000");
        assertEquals(string(R.string.error_password_empty), clickForToast(register, R.id.registerBtn));
        type(register, R.id.passwordET, "pw-22");
        assertEquals("验证码错误", nextToast(() -> click(register, R.id.registerBtn)));
        // The server's refusal shows as a toast, and the screen stays open for another try.
        assertFalse(register.isFinishing());

        type(register, R.id.verifyCodeET, code);
        assertEquals(string(R.string.sync_success), nextToast(() -> click(register, R.id.registerBtn)));
        assertTrue(register.isFinishing());
        // A successful registration closes both the register screen and the login screen beneath
        // it.
        assertTrue(login.isFinishing());
        // A separate API login reveals the uid, which the app must now use as its database name.
        String uid = api("POST", "app_web/mb/user/login", null,
                String.format("{\"phone\":\"%s\",\"password\":\"pw-22\"}", phone)).getString("uid");
        assertEquals(uid, Constants.DB_NAME);
        assertEquals(Arrays.asList("before the account"),
                new ArrayList<>(serverCards(otherLogin(phone, "pw-22"), -1).values()));
    }

    @Test
    public void logInMovesEarlierIdeasAndDocumentsUpAndBringsTheAccountsDocumentsDown() throws Exception {
        String phone = newPhone();
        // The account is created outside the app; other is that account's token, used to seed and
        // read its server data.
        String other = registerElsewhere(phone, "pw-23");
        // A document with id 111 and two cards is put on the server, and login must bring it down
        // to the device.
        pushDoc(other, 111, "Trip", 1, 501L, "tickets", 502L, "train");
        MainActivity home = this.<MainActivity>launch().get();
        addIdea(home, "first idea");
        addIdea(home, "second idea");
        // A document tidied up before logging in, stored as the tidy-up screen stores one.
        SingleProjectItem doc = new SingleProjectItem();
        doc.projectId = 222;
        doc.projectName = "Garden";
        db().db_insertSingleProject(doc);
        for (int i = 0; i < 2; i++) {
            IdeaItem card = new IdeaItem();
            card.id = 2220 + i;
            card.localProjectId = 222;
            card.content = i == 0 ? "roses" : "tulips";
            card.type = 2;
            db().db_insertIdea(card);
        }

        click(home, R.id.ideaLoginTV);
        LoginActivity login = next(home, LoginActivity.class).get();
        // The checks run in field order: no phone, then no password, then a wrong password refused
        // by the server.
        assertEquals(string(R.string.error_phone_empty), clickForToast(login, R.id.loginBtn));
        type(login, R.id.phoneET, phone);
        assertEquals(string(R.string.error_password_empty), clickForToast(login, R.id.loginBtn));
        type(login, R.id.passwordET, "wrong");
        assertEquals("手机号或密码错误", nextToast(() -> click(login, R.id.loginBtn)));
        assertFalse(login.isFinishing());
        type(login, R.id.passwordET, "pw-23");
        assertEquals(string(R.string.sync_success), nextToast(() -> click(login, R.id.loginBtn)));
        assertTrue(login.isFinishing());

        // The ideas added before login are uploaded as top-level cards, in the order they were
        // added.
        assertEquals(Arrays.asList("first idea", "second idea"), new ArrayList<>(serverCards(other, -1).values()));
        TreeMap<Long, String> garden = serverCards(other, 222);
        // The document tidied up on the device reaches the server under its local id 222, with
        // both cards.
        assertEquals(Arrays.asList("roses", "tulips"), new ArrayList<>(garden.values()));
        assertEquals(serverCards(other, 111), localCards(111));
        assertEquals(2, localCards(111).size());
        // After login, the default database has no record ideas left, because they moved to the
        // account.
        assertNull(IDeaSingleDBController.instanceDefault(app).db_getRecordIdeas());
    }

    @Test
    public void resetAForgottenPasswordThenLogInWithTheNewOne() throws Exception {
        String phone = newPhone();
        registerElsewhere(phone, "old-pw");
        MainActivity home = this.<MainActivity>launch().get();
        click(home, R.id.ideaLoginTV);
        ActivityController<LoginActivity> loginScreen = next(home, LoginActivity.class);
        LoginActivity login = loginScreen.get();
        click(login, R.id.forgetPasswordTV);
        // The login screen is paused while the reset screen is in front and resumed afterwards,
        // following Android's lifecycle.
        loginScreen.pause();
        ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class).get();

        assertEquals(string(R.string.error_phone_empty), clickForToast(forget, R.id.verifyCodeTV));
        assertEquals(string(R.string.error_phone_empty), clickForToast(forget, R.id.submitBtn));
        type(forget, R.id.phoneET, phone);
        click(forget, R.id.verifyCodeTV);
        String code = codeSentTo(phone);
        assertEquals(string(R.string.error_verify_code_empty), clickForToast(forget, R.id.submitBtn));
        type(forget, R.id.verifyCodeET, code);
        assertEquals(string(R.string.error_password_empty), clickForToast(forget, R.id.submitBtn));
        type(forget, R.id.passwordET, "new-pw");
        assertEquals("设置新密码成功", nextToast(() -> click(forget, R.id.submitBtn)));
        assertTrue(forget.isFinishing());

        loginScreen.resume();
        type(login, R.id.phoneET, phone);
        type(login, R.id.passwordET, "old-pw");
        // After the reset, the old password is refused.
        assertEquals("手机号或密码错误", nextToast(() -> click(login, R.id.loginBtn)));
        type(login, R.id.passwordET, "new-pw");
        assertEquals(string(R.string.sync_success), nextToast(() -> click(login, R.id.loginBtn)));
        assertTrue(login.isFinishing());
    }

    @Test
    public void changeThePasswordInSettings() throws Exception {
        // loggedIn leaves the account with the password "secret", which is typed below as the old
        // password.
        String phone = loggedIn();
        MainActivity home = this.<MainActivity>launch().get();
        click(home, R.id.ideaSettingITV);
        SettingActivity settings = next(home, SettingActivity.class).get();
        click(settings, R.id.pwdRL);
        ChangePasswordActivity change = next(settings, ChangePasswordActivity.class).get();

        assertEquals(string(R.string.error_password_empty), clickForToast(change, R.id.pwdSaveTV));
        type(change, R.id.pwdOldET, "secret");
        assertEquals(string(R.string.error_new_password_empty), clickForToast(change, R.id.pwdSaveTV));
        type(change, R.id.pwdNewET, "pw-25");
        assertEquals(string(R.string.error_repeat_password_empty), clickForToast(change, R.id.pwdSaveTV));
        type(change, R.id.pwdRepeatET, "pw-52");
        // A repeat that differs from the new password is refused on the device.
        assertEquals(string(R.string.error_repeat_password_wrong), clickForToast(change, R.id.pwdSaveTV));
        type(change, R.id.pwdRepeatET, "pw-25");
        assertEquals("修改密码成功", nextToast(() -> click(change, R.id.pwdSaveTV)));
        assertTrue(change.isFinishing());

        otherLogin(phone, "pw-25");
        try {
            // The old password must now fail; api throws IllegalStateException carrying the
            // server's message.
            otherLogin(phone, "secret");
            fail("the old password still logs in");
        } catch (IllegalStateException refused) {
            assertEquals("手机号或密码错误", refused.getMessage());
        }
    }

    @Test
    public void logOutInSettingsAndTheLoginScreenStillOffersThePhone() throws Exception {
        String phone = loggedIn();
        // The controller is kept because logOut drives the home screen's lifecycle through it.
        ActivityController<MainActivity> homeScreen = launch();
        MainActivity home = homeScreen.get();
        addIdea(home, "an idea of the account");
        assertEquals(View.GONE, home.findViewById(R.id.ideaLoginTV).getVisibility());
        // The token is captured before logging out, to check afterwards that the server no longer
        // accepts it.
        String token = NMIDeaReference.instance().loginToken();

        logOut(homeScreen);

        try {
            api("GET", "app_web/mb/user/info", token, null);
            fail("the server still knows the token");
        } catch (IllegalStateException refused) {
            assertEquals("请先登录", refused.getMessage());
        }
        assertEquals(Constants.DB_DEFAULT_NAME, Constants.DB_NAME);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ideaLoginTV).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.levelLL).getVisibility());
        // After logout, the app is back on the default database, so the account's idea is gone
        // from the list.
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.ideaLV)).getAdapter().getItemCount());
        click(home, R.id.ideaLoginTV);
        LoginActivity login = next(home, LoginActivity.class).get();
        // The login screen still offers the phone of the account that was logged out.
        assertEquals(phone, ((EditText) login.findViewById(R.id.phoneET)).getText().toString());
    }
}
