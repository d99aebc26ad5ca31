package com.tallanix.idea.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tallanix.idea.AppTestBase;
import com.tallanix.idea.R;
import com.tallanix.idea.StandIn;
import com.tallanix.idea.utils.reference.NMIDeaReference;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** Meetings have two people: the app's user, and a second account that the test drives. */
public abstract class MeetingTestBase extends AppTestBase {

    /** The app's user: signed up with the app, named, and its profile read as login reads it. */
    protected Member me;

    protected void logIn(String name) throws Exception {
        signUp();
        me = new Member(NMIDeaReference.instance().loginUserId(), NMIDeaReference.instance().loginToken());
        me.call("user/info", new JSONObject().put("user_name", name));
        fetchProfile();
    }

    /** Creates a meeting with the app's form and opens its chat, as the admin; returns the chat. */
    protected MeetingChatActivity createMeeting(String name, String password) throws Exception {
        MeetingCreateActivity form = Robolectric.buildActivity(MeetingCreateActivity.class).setup().get();
        type(form, R.id.nameET, name);
        type(form, R.id.passwordET, password);
        click(form, R.id.meetingTV);
        MeetingChatActivity chat = (MeetingChatActivity) next(form).get();
        StandIn.idleUntil(() -> chat.findViewById(R.id.exitView).getVisibility() == View.VISIBLE);
        return chat;
    }

    /** Joins a meeting with the app's form and opens its chat. */
    protected static MeetingChatActivity joinMeeting(String idOrShortName, String password) throws Exception {
        MeetingJoinActivity form = Robolectric.buildActivity(MeetingJoinActivity.class).setup().get();
        type(form, R.id.nameET, idOrShortName);
        type(form, R.id.passwordET, password);
        click(form, R.id.meetingTV);
        return (MeetingChatActivity) next(form).get();
    }

    /** The id of the meeting a chat shows. */
    protected static String meetingId(Activity chat) {
        return chat.getIntent().getStringExtra("NMI_MEETING_ID_EXTRA");
    }

    /** Lets animations, scrolls and layouts run, as frames are drawn. */
    protected static void frames(Activity activity) {
        frames(activity, 30);
    }

    /** Waits until no loading spinner shows. */
    protected static void settle() throws InterruptedException {
        StandIn.idleUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Opens the top bar's menu and picks the item at the position. */
    protected static void pickMenu(Activity activity, int position) {
        rightIcon(activity).performClick();
        idle();
        ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Taps the plus, types and presses Enter, as the user sends a message or adds a card. */
    protected static void say(Activity activity, String text) {
        if (activity.findViewById(R.id.ideaInputView).getVisibility() != View.VISIBLE) {
            click(activity, R.id.plusView);
        }
        TextView input = activity.findViewById(R.id.ideaInputET);
        input.setText(text);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** The top bar's right icon. */
    protected static View rightIcon(Activity activity) {
        return activity.findViewById(R.id.ideaTopbar).findViewById(R.id.rightIV);
    }

    /** An account of the stand-in driven with plain HTTP calls and a plain chat socket. */
    protected static class Member {
        final String uid, token;
        final List<JSONObject> heard = new CopyOnWriteArrayList<>();
        WebSocketClient socket;

        Member(String uid, String token) {
            this.uid = uid;
            this.token = token;
        }

        static Member register(String name) throws Exception {
            String phone = String.format("137%08d", new Random().nextInt(100000000));
            JSONObject in = new JSONObject().put("phone", phone).put("password", "secret");
            request("user/phonecheck", new JSONObject().put("phone", phone).put("type", 1), null);
            JSONObject data = request("user/reg", in.put("verification_code", StandIn.verificationCode(phone)), null);
            Member member = new Member(data.getString("uid"), data.getString("token"));
            member.call("user/info", new JSONObject().put("user_name", name));
            return member;
        }

        JSONObject call(String path, JSONObject body) throws Exception {
            return request(path, body, token);
        }

        JSONObject open(String name, String password) throws Exception {
            return call("conference_open", new JSONObject().put("conference_name", name).put("conference_password", password));
        }

        void send(String meetingId, String text) throws Exception {
            call("conference_msg_send", new JSONObject().put("conference_id", meetingId).put("message", text).put("file", ""));
        }

        JSONObject get(String path) throws Exception {
            return request(path, null, token);
        }

        /** The length of the list under key in what a GET answers. */
        int count(String path, String key) {
            try {
                return get(path).getJSONArray(key).length();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Comes into the meeting over the chat socket; the stand-in closes it on a refusal. */
        void join(String meetingId, String password) throws Exception {
            socket = new WebSocketClient(new URI("wss://conference.example:8081/chat_web/conference_server")) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    try {
                        send(new JSONObject().put("type", "conf_user_come").put("info", new JSONObject()
                                .put("conference_id", meetingId).put("conference_password", password)
                                .put("user_token", token)).toString());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }

                @Override
                public void onMessage(String message) {
                    try {
                        heard.add(new JSONObject(message));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                }

                @Override
                public void onError(Exception ex) {
                }
            };
            socket.connectBlocking();
            StandIn.idleUntil(() -> !heard.isEmpty() || socket.isClosed());
        }

        /** The messages of a type heard on the socket, in order. */
        List<JSONObject> heard(String type) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject message : heard) {
                if (type.equals(message.optString("type"))) {
                    list.add(message);
                }
            }
            return list;
        }

        private static JSONObject request(String path, JSONObject body, String token) throws Exception {
            return api(body == null ? "GET" : "POST", "app_web/mb/" + path, token, body == null ? null : body.toString());
        }
    }
}
