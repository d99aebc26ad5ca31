/*
 * Checks MobileWebApi, mostly through the app's models, against the StandIn servers. The handler
 * keeps a copy of every Message it receives, in order. await then checks both the result code of
 * the n-th message and that no extra message follows it. Most tests first sign up a new random
 * phone, which takes messages 1 and 2, so later requests expect messages 3, 4 and so on. The tests
 * cover login, meetings and chat history, failures raised by the transport or by a listener, and
 * an image upload. Constants.DB_NAME is reset after each test because login renames it to the uid.
 */
package com.tallanix.idea.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tallanix.idea.StandIn;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.bean.MeetingItem;
import com.tallanix.idea.bean.MessageItem;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.model.LoginModel;
import com.tallanix.idea.model.MeetingModel;
import com.tallanix.idea.model.UserModel;
import com.tallanix.idea.utils.BitmapUtils;
import com.tallanix.idea.utils.reference.NMIDeaReference;
import com.tallanix.idea.utils.sync.QNImageUploader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MobileWebApiTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Numbering runs through the whole test and is never cleared, so every await index counts all
     * earlier messages too.
     */
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Android recycles a Message once handleMessage returns, so a copy is kept; storing
            // msg itself could leave its fields reset.
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void startServers() throws Exception {
        // Returns at once when something already answers on port 8081, so only the first test in a
        // JVM starts the servers.
        StandIn.start();
    }

    @After
    public void resetDatabaseName() {
        // Login sets DB_NAME to the user's uid, as the first test asserts, so the name is put back
        // to the default before the next test runs.
        Constants.DB_NAME = Constants.DB_DEFAULT_NAME;
    }

    /** Waits for the n-th message, then a little longer to see that no other one follows. */
    private Message await(int n) throws InterruptedException {
        StandIn.idleUntil(() -> messages.size() >= n);
        // The pause and one more idle give a duplicate message time to arrive; with n = 3, a stray
        // fourth message makes the size check below fail.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(n, messages.size());
        return messages.get(n - 1);
    }

    private String signUp() throws Exception {
        // The phone is "139" plus eight random digits, which makes eleven in all, so runs that
        // share the servers' data are unlikely to hit an existing account.
        String phone = String.format("139%08d", new Random().nextInt(100000000));
        LoginModel.fetchVerifyCode(app, handler, "{\"phone\":\"" + phone + "\",\"type\":1}");
        // Message 1 is the request for a code; the code itself is then read back from StandIn
        // rather than from the app.
        assertEquals(MobileWebApi.SUCCESS, await(1).arg1);
        LoginModel.register(app, handler, String.format("{\"phone\":\"%s\",\"password\":\"secret\",\"verification_code\":\"%s\"}",
                phone, StandIn.verificationCode(phone)));
        assertEquals(MobileWebApi.SUCCESS, await(2).arg1);
        return phone;
    }

    @Test
    public void aLoginSucceedsAndAWrongPasswordFailsOnceWithTheServersWord() throws Exception {
        String phone = signUp();
        String uid = NMIDeaReference.instance().loginUserId();
        // Clearing the token first means the non-empty check after login proves that login wrote a
        // new token.
        NMIDeaReference.instance().saveLoginToken("");

        LoginModel.login(app, handler, "{\"phone\":\"" + phone + "\",\"password\":\"secret\"}");
        assertEquals(MobileWebApi.SUCCESS, await(3).arg1);
        assertEquals(uid, Constants.DB_NAME);
        assertFalse(NMIDeaReference.instance().loginToken().isEmpty());

        LoginModel.login(app, handler, "{\"phone\":\"" + phone + "\",\"password\":\"wrong\"}");
        assertNotEquals(MobileWebApi.SUCCESS, await(4).arg1);
        // The failed login must also show the server's own message as a toast.
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aServerThatDoesNotAnswerGivesOneFailure() throws Exception {
        int closedPort;
        // The socket is closed before the request, so nothing listens on that port and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        new MobileWebApi(app, handler).requestJSONObject(1, "http://localhost:" + closedPort + "/app_web/mb/user/login",
                null, "{}", new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long tick) {
                        // Success is posted only if a response somehow arrives; the failure check
                        // below expects this never to run.
                        MobileWebApi.sendSuccessMessage(handler);
                    }
                });
        assertNotEquals(MobileWebApi.SUCCESS, await(1).arg1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aMeetingReachesTheHandlerAndAnExceptionInOnResponseFailsOnce() throws Exception {
        signUp();
        MeetingModel.createMeeting(app, handler, "{\"conference_name\":\"Plan\", \"conference_password\":\"1234\"}");
        Message created = await(3);
        assertEquals(MobileWebApi.SUCCESS, created.arg1);
        // obj of the create message carries the new MeetingItem; its id and short code are checked
        // only by their lengths.
        MeetingItem meeting = (MeetingItem) created.obj;
        assertEquals(36, meeting.conference_id.length());
        assertEquals(6, meeting.shortConference.length());

        MeetingModel.sendMessage(app, handler, "{\"conference_id\":\"" + meeting.conference_id + "\", \"message\":\"hi\", \"file\": \"\"}");
        assertEquals(MobileWebApi.SUCCESS, await(4).arg1);
        // The sender is missing from the users map given: the message still loads, without a name.
        MeetingModel.fetchMessages(app, handler, 0, 500, meeting.conference_id, new HashMap<>());
        Message history = await(5);
        assertEquals(MobileWebApi.SUCCESS, history.arg1);
        assertEquals("hi", ((List<MessageItem>) history.obj).get(0).content);
        MeetingModel.fetchChatMessages(app, handler, 0, 1, meeting.conference_id, new HashMap<>());
        assertEquals(MobileWebApi.SUCCESS, await(6).arg1);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("authorization", NMIDeaReference.instance().loginToken());
        // The request is built by hand with the login token, so that the listener can be made to
        // throw.
        new MobileWebApi(app, handler).requestJSONObject(0, "http://server.example:8081/app_web/mb/conference_users/"
                + meeting.conference_id, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long tick) {
                        throw new IllegalStateException("unreadable answer");
                    }
                });
        // A throw inside onResponse must turn into exactly one failure message, not a crash and
        // not silence.
        assertNotEquals(MobileWebApi.SUCCESS, await(7).arg1);
    }

    @Test
    public void anImageUploadedWithTheServersTokenIsServedByTheImageHost() throws Exception {
        signUp();
        UserModel.fetchQiNiuToken(app, handler);
        // The upload token arrives as obj of message 3, after the two sign-up messages.
        String token = (String) await(3).obj;
        // nanoTime keeps the file name unique, and the image host serves the file under that name.
        File image = new File(app.getCacheDir(), "IMG_" + System.nanoTime() + ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);
        IdeaItem item = new IdeaItem();
        item.type = IdeaItem.IdeaType.LOCAL_IMAGE;
        item.content = image.getAbsolutePath();
        Boolean[] result = new Boolean[1];
        // result stays null until the callback runs, which is what idleUntil waits for.
        QNImageUploader.uploadImage(item, token, success -> result[0] = success);
        StandIn.idleUntil(() -> result[0] != null);
        assertTrue(result[0]);
        assertEquals(IdeaItem.IdeaType.REMOTE_IMAGE, item.type);
        // A successful upload rewrites the item in place into a remote image at the host's URL.
        assertEquals("http://images.example/" + image.getName(), item.content);
        // The bytes the host serves must equal what BitmapUtils.getImageBytes yields for the file
        // with these same arguments.
        byte[] data = BitmapUtils.getImageBytes(image.getAbsolutePath(), 4, 2, 1);
        try (InputStream in = new URL("http://images.example/" + image.getName()).openStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }
}
