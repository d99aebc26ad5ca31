// Stand-in for the app's meeting chat server, wss://conference.example:8081/chat_web/conference_server
// (Java-WebSocket's server on 127.0.0.2:8082, behind the TLS front of StandInServers; it answers
// pings itself). A "conf_user_come" message joins a meeting through AppApi, which also sends the
// meeting's messages and tags to its sockets and closes them when the meeting closes.
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ChatSocket extends WebSocketServer {
    private final AppApi api;
    private final CountDownLatch up = new CountDownLatch(1);
    private volatile Exception failure;

    public ChatSocket(InetSocketAddress address, AppApi api) {
        super(address);
        this.api = api;
        setReuseAddr(true);
    }

    void awaitStart() throws Exception {
        if (!up.await(10, TimeUnit.SECONDS) || failure != null) {
            throw new IllegalStateException("chat socket did not start", failure);
        }
    }

    @Override
    public void onStart() {
        up.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!"/chat_web/conference_server".equals(handshake.getResourceDescriptor())) {
            conn.close(CloseFrame.POLICY_VALIDATION, "no such path");
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject object = new JSONObject(message);
            if ("conf_user_come".equals(object.optString("type"))) {
                api.join(conn, object.getJSONObject("info"));
            }
        } catch (JSONException e) {
            conn.close(CloseFrame.REFUSE, "not a message");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        api.left(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            up.countDown();
        }
        System.out.println("[stand-in] chat socket: " + ex);
    }
}
