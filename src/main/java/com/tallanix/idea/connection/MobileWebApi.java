/*
 * Runs one HTTP request per call on a new worker thread and parses the reply as JSON. The outcome
 * then goes through two Handlers: the one given to the constructor runs the listener's onResponse
 * and any toast, and the listener's own Handler receives the failure message. The static send
 * helpers set a Message's arg1 to SUCCESS or FAILURE so that receivers can tell the two apart.
 */
package com.tallanix.idea.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends one request to the app's server on a thread of its own. The server answers
 * {"code":0,"msg":"...","data":{...}}; "data" is handed to the listener on the Handler given here.
 * Any other outcome (a non-zero code, an HTTP or network error, an exception thrown by onResponse)
 * sends exactly one message whose arg1 is not SUCCESS, and the server's msg, if any, is shown.
 */
public class MobileWebApi {
    public static final int SUCCESS = 1;
    private static final int FAILURE = -1;

    private Context mContext;
    private Handler mHandler;

    public MobileWebApi(Context context, Handler handler) {
        // The application context is kept, so a toast posted later does not keep an Activity
        // passed in here alive.
        mContext = context.getApplicationContext();
        mHandler = handler;
    }

    /**
     * method 0 is GET, 1 is POST; headers and body may be null. Returns at once.
     */
    public void requestJSONObject(final int method, final String url, final HashMap<String, String> headers,
                                  final String body, final JSONObjectResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject data;
                final long tick;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // A connect timeout of 15 s or a read timeout of 30 s throws into the catch
                    // below and ends as a failure message.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    // Any method value other than 1 keeps HttpURLConnection's default GET and
                    // sends no body.
                    if (method == 1) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        // This is set after the caller's headers, so it replaces any Content-Type
                        // given there.
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        // A null body still sends a POST, with zero bytes.
                        out.write(body == null ? new byte[0] : body.getBytes("UTF-8"));
                        out.close();
                    }
                    int status = connection.getResponseCode();
                    // For status 400 and above the error stream is read. If that stream is null,
                    // readText yields "" and the JSONObject constructor throws, so the failure
                    // shows no toast.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    JSONObject answer = new JSONObject(readText(in));
                    // This is read before disconnect. It is the Date header in milliseconds, or 0
                    // when the header is absent.
                    tick = connection.getDate();
                    connection.disconnect();
                    // A missing code counts as -1, so a 200 reply without one still fails.
                    // Example: status 404 with {"msg":"not found"} throws with that msg, and fail
                    // shows it.
                    if (status != HttpURLConnection.HTTP_OK || answer.optInt("code", FAILURE) != 0) {
                        throw new ServerResponseException(answer.optString("msg"));
                    }
                    // A missing or non-object data becomes an empty object, so onResponse never
                    // receives null.
                    data = answer.optJSONObject("data") != null ? answer.optJSONObject("data") : new JSONObject();
                } catch (Exception e) {
                    fail(listener, url, e);
                    return;
                }
                // onResponse runs on the constructor's Handler; this class sends no success
                // message on this path.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onResponse(data, tick);
                        } catch (Exception e) {
                            fail(listener, url, e);
                        }
                    }
                });
            }
        }).start();
    }

    private void fail(JSONObjectResponseListener listener, String url, Exception e) {
        Log.w("MobileWebApi", url, e);
        // Only a ServerResponseException carries text to show. optString gives "" for a missing
        // msg, and an empty text shows no toast.
        final String text = e instanceof ServerResponseException ? e.getMessage() : null;
        if (!TextUtils.isEmpty(text)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
        // The failure goes to the listener's Handler, not mHandler, whether fail runs on the
        // worker thread or in the posted runnable.
        sendErrorMessage(listener.mHandler);
    }

    private static String readText(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        return out.toString("UTF-8");
    }

    public static void sendSuccessMessage(Handler handler) {
        sendSuccessMessage(handler, null);
    }

    /**
     * obj travels in msg.obj; the one-argument form sends null.
     */
    public static void sendSuccessMessage(Handler handler, Object obj) {
        Message msg = handler.obtainMessage();
        msg.arg1 = SUCCESS;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    public static void sendErrorMessage(Handler handler) {
        Message msg = handler.obtainMessage();
        msg.arg1 = FAILURE;
        handler.sendMessage(msg);
    }

    /**
     * When a listener throws this from onResponse, fail shows its message as a toast.
     */
    public static class ServerResponseException extends Exception {
        public ServerResponseException(String message) {
            super(message);
        }
    }

    public static abstract class JSONObjectResponseListener {
        private Handler mHandler;

        public JSONObjectResponseListener(Handler handler) {
            mHandler = handler;
        }

        public abstract void onResponse(JSONObject response, long tick) throws ServerResponseException, JSONException;
    }
}
