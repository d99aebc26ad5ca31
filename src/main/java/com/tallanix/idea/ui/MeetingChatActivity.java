/*
 * Runs a live meeting chat screen. It takes the meeting id, name, short code and password from the
 * launching intent, then opens a WebSocket to the conference server. As soon as the socket opens
 * it sends a join certificate. Incoming frames are parsed into the role reply, chat messages, tag
 * updates and join notices. Chat messages and tags go out through MeetingModel requests rather
 * than the socket, and older history is paged in backwards through pull-to-refresh using mIndex. A
 * heartbeat ping starts after the role reply and is stopped when the socket closes or the screen
 * is destroyed.
 */
package com.tallanix.idea.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.tallanix.idea.R;
import com.tallanix.idea.bean.MeetingUserItem;
import com.tallanix.idea.bean.MessageItem;
import com.tallanix.idea.bean.UserItem;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.model.MeetingModel;
import com.tallanix.idea.model.UserModel;
import com.tallanix.idea.ui.adapter.ChatAdapter;
import com.tallanix.idea.utils.BitmapUtils;
import com.tallanix.idea.utils.DateUtil;
import com.tallanix.idea.utils.WindowUtils;
import com.tallanix.idea.utils.reference.NMIDeaReference;
import com.tallanix.idea.widgets.IDeaInputView;
import com.tallanix.idea.widgets.IDeaMainTopView;
import com.tallanix.idea.widgets.IDeaVoiceView;
import com.tallanix.idea.widgets.dialog.CommonDialog;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bottom bar switches between three modes: add mode shows the plus button and, for admins, the
 * exit button; keyboard mode shows the input view; voice mode shows the voice view. The input view
 * reports send, photo and voice clicks back through InputListener.
 */
public class MeetingChatActivity extends VoiceAblilityActivity implements IDeaInputView.InputListener {

    @BindView(R.id.ideaTopbar)
    IDeaMainTopView m_topView;
    @BindView(R.id.listView)
    ListView m_listView;
    @BindView(R.id.ideaInputView)
    IDeaInputView m_inputView;
    @BindView(R.id.ideaVoiceView)
    IDeaVoiceView m_voiceView;
    @BindView(R.id.plusView)
    View m_plusView;
    @BindView(R.id.exitView)
    View m_exitView;
    @BindView(R.id.meetingStatusTV)
    TextView m_statusTV;
    @BindView(R.id.swipeRL)
    SwipeRefreshLayout m_swipeRL;

    /**
     * Heartbeat interval: 3 * 60 * 1000 = 180000 ms between pings once the loop has started.
     */
    private static final int PING_PONG_TIME = 3 * 60 * 1000;
    /**
     * Assigned in connectWSS, so it stays null if that method throws before the assignment;
     * onDestroy checks for this.
     */
    private WebSocketClient mClient;
    private ChatAdapter mAdapter;
    private String mMeetingId;
    private String mMeetingName;
    private String mMeetingShort;
    private String mMeetingPwd;
    private String mMeetingDate;

    private String mUserId;
    /**
     * Record index just below the oldest message loaded. It is -1 until the first chat message
     * with a positive record_idx seeds it, and fetchDatas lowers it by each page it loads.
     */
    private int mIndex = -1;
    /**
     * Set from the server's reply to the join certificate; it decides whether the exit view is
     * shown.
     */
    private boolean mIsAdmin = false;
    /**
     * Marks that a long press started voice launch, so that lifting the finger afterwards switches
     * the voice view to its start mode.
     */
    private boolean mPlusLongClicked = false;
    /**
     * Marks a socket close that the user caused, so onClose skips the meeting-ended toast and the
     * extra finish().
     */
    private boolean mBackPressed = false;
    /**
     * Pull-to-refresh loads history only while this is true. It becomes true when the first
     * message with a positive index arrives, and false once a page comes back empty or with fewer
     * than 10 items.
     */
    private boolean mCanFetchData = false;
    /**
     * Makes sure mIndex is seeded from the first qualifying chat message only, not from later live
     * messages.
     */
    private boolean mFirstTimeGetMessage = false;
    /**
     * A single ping frame built in onCreate and reused for every heartbeat.
     */
    private FramedataImpl1 mPingData;
    /**
     * Filled in asynchronously by fetchUsers and handed to fetchChatMessages; it stays null until
     * a successful reply arrives.
     */
    private HashMap<String, MeetingUserItem> mUsers;

    /**
     * Hides the join-notice label when its delayed message fires.
     */
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            m_statusTV.setVisibility(View.GONE);
        }
    };

    /**
     * A self-rescheduling loop: each message sends one ping and queues the next one 180000 ms
     * later. The role reply queues the first message, and removeCallbacksAndMessages in onClose
     * and onDestroy ends the loop.
     */
    private Handler mPingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            pingPong();
            mPingHandler.sendEmptyMessageDelayed(0, PING_PONG_TIME);
        }
    };

    /**
     * Without a meeting id the activity finishes at once and skips the socket, the views and the
     * user fetch.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_chat);
        ButterKnife.bind(this);
        mUserId = NMIDeaReference.instance().loginUserId();
        Intent intent = getIntent();
        mMeetingId = intent.getStringExtra(Constants.MEETING_ID_EXTRA);
        mMeetingShort = intent.getStringExtra(Constants.MEETING_SHORT_EXTRA);
        mMeetingName = intent.getStringExtra(Constants.MEETING_NAME_EXTRA);
        mMeetingPwd = intent.getStringExtra(Constants.MEETING_PASSWORD_EXTRA);
        mMeetingDate = intent.getStringExtra(Constants.MEETING_DATE_EXTRA);
        if (TextUtils.isEmpty(mMeetingDate)) {
            mMeetingDate = DateUtil.getCurrentDate();
        }
        boolean isCreate = intent.getBooleanExtra(Constants.MEETING_CREATE_EXTRA, false);
        if (TextUtils.isEmpty(mMeetingId)) {
            finish();
        } else {
            // The heartbeat is a WebSocket ping control frame carrying a small JSON payload, and
            // fin is set because it is sent as a single unfragmented frame.
            ByteBuffer buffer = ByteBuffer.wrap("{\"type\":\"conf_heartbeat\"}".getBytes());
            mPingData = new PingFrame();
            mPingData.setFin(true);
            mPingData.setPayload(buffer);
            // The tip dialog is 85% of the screen width and 70% of that tall; for example, a 1080
            // px wide screen gives 918 by 642 px after the int casts.
            int width = (int) (WindowUtils.getScreenWidth(this) * 0.85f);
            int height = (int) (width * 0.7f);
            if (isCreate && NMIDeaReference.instance().isFirstCreate())  {
                CommonDialog dialog = new CommonDialog(this, R.style.IDeaDialog, getString(R.string.dialog_meeting_tip));
                dialog.setTitle(getString(R.string.dialog_meeting_create));
                dialog.setPreferType(0);
                dialog.show();
                // The size is applied after show() so that it takes effect on the window being
                // shown.
                dialog.getWindow().setLayout(width, height);
            }
            m_topView.init(R.mipmap.btn_back, R.mipmap.icon_meeting_detail, -1);
            m_topView.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.leftIV:
                            // The back arrow asks for confirmation first; the exit=true path
                            // leaves without closing the meeting.
                            popDialog(getString(R.string.dialog_title_exit_meeting), getString(R.string.dialog_msg_exit_meeting), true);
                            break;
                        case R.id.rightIV:
                            Intent intent = new Intent(MeetingChatActivity.this, MeetingDetailActivity.class);
                            intent.putExtra(Constants.MEETING_ID_EXTRA, mMeetingId);
                            intent.putExtra(Constants.MEETING_NAME_EXTRA, mMeetingName);
                            intent.putExtra(Constants.MEETING_SHORT_EXTRA, mMeetingShort);
                            intent.putExtra(Constants.MEETING_PASSWORD_EXTRA, mMeetingPwd);
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                }
            });
            // initViews must run before connectWSS, because socket callbacks post work that uses
            // mAdapter and the bound views.
            fetchUsers();
            initViews();
            try {
                connectWSS();
            } catch (URISyntaxException e) {
                // On a URI error the failure is only logged, and the screen stays open with no
                // socket.
                e.printStackTrace();
            }
        }
    }

    /**
     * If a join notice is still showing when the screen returns, its hide is scheduled again for
     * 2000 ms later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (m_statusTV.getVisibility() == View.VISIBLE) {
            mUiHandler.sendEmptyMessageDelayed(0, 2000);
        }
    }

    private void initViews() {
        mAdapter = new ChatAdapter(this);
        m_listView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new ChatAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(MessageItem item) {
                // Clicking a chat item sends a tag request built from that item's voted flag as it
                // stands at click time.
                tagMessage(item);
            }
        });
        m_swipeRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When there is no older history, the spinner is stopped right away instead of
                // making a request.
                if (mCanFetchData) {
                    fetchDatas();
                } else {
                    m_swipeRL.setRefreshing(false);
                }
            }
        });
        m_inputView.setInputListener(this);
        m_voiceView.setVoiceListener(new IDeaVoiceView.VoiceListener() {
            @Override
            public void onVoiceEnd(String result) {
                switchKeyboardMode(result);
            }

            @Override
            public void onVoiceError() {
                // A toast appears only when the network is down, but the view always falls back to
                // keyboard mode with empty text.
                if (!mIsNetworkConnected) {
                    Toast.makeText(MeetingChatActivity.this, "语音录入失败，请检查您的网络连接", Toast.LENGTH_SHORT).show();
                }
                switchKeyboardMode("");
            }
        });
        m_plusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchKeyboardMode("");
            }
        });
        m_plusView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Below Android M there are no runtime permissions; on M and above,
                // startAudioPermission() must return true before recording begins.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || startAudioPermission()) {
                    mPlusLongClicked = true;
                    switchVoiceMode(IDeaVoiceView.VOICE_MODE_LAUNCH);
                }
                // Returning true consumes the long press, so no ordinary click fires when the
                // finger lifts.
                return true;
            }
        });
        m_plusView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // finger lifted or gesture cancelled after a long press ends the voice recording
                if (mPlusLongClicked && (action == MotionEvent.ACTION_CANCEL
                        || action == MotionEvent.ACTION_UP)) {
                    mPlusLongClicked = false;
                    switchVoiceMode(IDeaVoiceView.VOICE_MODE_START);
                }
                // Returning false lets the view's own click and long-click detection keep working.
                return false;
            }
        });
        m_exitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exit view is shown to admins only; its exit=false path calls setupMeetingDoc
                // to close the meeting.
                popDialog(getString(R.string.dialog_title_end_meeting), getString(R.string.dialog_msg_end_meeting), false);
            }
        });
    }

    /**
     * On failure mUsers is left as it was, which is null if no earlier reply succeeded.
     */
    private void fetchUsers() {
        MeetingModel.fetchMeetingUsers(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    mUsers = (HashMap<String, MeetingUserItem>) msg.obj;
                }
            }
        }, mMeetingId);
    }

    /**
     * Requests up to 10 older records ending at mIndex. For example, mIndex 25 gives start 15; if
     * 10 items come back, mIndex becomes 15. mIndex 7 gives start 0.
     */
    private void fetchDatas() {
        int startIndex = 0;
        if (mIndex > 10) {
            startIndex = mIndex - 10;
        }
        MeetingModel.fetchChatMessages(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                m_swipeRL.setRefreshing(false);
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    ArrayList<MessageItem> items = (ArrayList<MessageItem>) msg.obj;
                    if (!items.isEmpty()) {
                        // A short page means the start of the history has been reached.
                        if (items.size() < 10) {
                            mCanFetchData = false;
                        }
                        // Items are inserted at position 0 so that older messages appear above the
                        // ones already shown.
                        mAdapter.insertItems(items, 0);
                        mIndex -= items.size();
                    } else {
                        mCanFetchData = false;
                    }
                } else {
                    // A failed history request closes the whole screen.
                    finish();
                }
            }
        }, startIndex, mIndex, mMeetingId, mUsers);
    }

    /**
     * The first back press collapses the input view back to add mode; only a later press leaves
     * the screen and marks the exit as user-caused.
     */
    @Override
    public void onBackPressed() {
        if (m_inputView.getVisibility() == View.VISIBLE) {
            switchAddMode();
        } else {
            mBackPressed = true;
            super.onBackPressed();
        }
    }

    /**
     * Called by the base class with the path of a picked or captured photo. It first fetches an
     * upload token and then uploads the image; if the token request fails, the photo is silently
     * dropped.
     */
    @Override
    protected void loadFromPath(final String imagePath) {
        switchAddMode();
        // upload photo
        UserModel.fetchQiNiuToken(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    String token = (String)msg.obj;
                    uploadImage(imagePath, token);
                }
            }
        });
    }

    /**
     * The upload key is the file name after the last slash; for example, "/sdcard/DCIM/a.jpg"
     * gives "a.jpg", and a path with no slash gives index -1 and so the whole path. When the
     * upload succeeds, an image message with empty text is sent using a URL built from that key.
     */
    private void uploadImage(String filePath, String token) {
        // create key
        int index = filePath.lastIndexOf("/");
        String key = filePath.substring(index + 1, filePath.length());
        // normal image size
        byte[] datas = BitmapUtils.getImageBytes(filePath, 16, 8, 4);
        UploadManager uploadManager = new UploadManager();
        uploadManager.put(datas, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                hideLoading();
                if (info.isOK()) {
                    sendMessage("", "http://images.example/" + key);
                }
            }
        }, null);
    }

    @Override
    public void onSendClicked(boolean isEdit, String content) {
        // The keyboard is hidden and add mode restored before the check, whatever the content
        // turns out to be.
        switchAddMode();
        // reject messages made up only of spaces
        if (TextUtils.isEmpty(content.trim().replaceAll(" ", ""))) {
            Toast.makeText(this, "您不能发送空消息", Toast.LENGTH_SHORT).show();
        } else {
            sendMessage(content, "");
        }
    }

    @Override
    public void onPhotoPickClicked(boolean isFromGallery) {
        if (isFromGallery) {
            choosePhoto();
        } else {
            takePhoto();
        }
    }

    @Override
    public void onVoiceClicked() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || startAudioPermission()) {
            switchVoiceMode(IDeaVoiceView.VOICE_MODE_START);
        }
    }

    /**
     * Fills the input view with the given text, which is the voice result or empty, and hides the
     * plus and exit buttons while it is shown.
     */
    private void switchKeyboardMode(String content) {
        m_plusView.setVisibility(View.GONE);
        m_exitView.setVisibility(View.GONE);
        m_inputView.setVisibility(View.VISIBLE);
        m_inputView.setContent(content);
    }

    private void switchVoiceMode(int state) {
        m_voiceView.setVisibility(View.VISIBLE);
        m_voiceView.setMode(state);
    }

    /**
     * The exit button comes back only for admins.
     */
    private void switchAddMode() {
        hideKeyboard(m_inputView);
        m_voiceView.setVisibility(View.GONE);
        m_inputView.setVisibility(View.GONE);
        m_plusView.setVisibility(View.VISIBLE);
        if (mIsAdmin) {
            m_exitView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Socket callbacks run on the client's own thread, which is why UI work inside them is posted
     * through runOnUiThread. connect() returns before the handshake completes.
     */
    private void connectWSS() throws URISyntaxException {
        mClient = new WebSocketClient(new URI("wss://conference.example:8081/chat_web/conference_server")) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                Log.d("ChatActivity", "onOpen");
                // The join certificate must be the first frame the server receives after the
                // socket opens.
                sendCerificate();
            }

            @Override
            public void onMessage(String message) {
                Log.d("ChatActivity", "onMessage: " + message);
                parseMessageResult(message);
            }

            @Override
            public void onWebsocketPong(WebSocket conn, Framedata f) {
                super.onWebsocketPong(conn, f);
                Log.d("ChatActivity", "onWebsocketPong");
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.d("ChatActivity", "onClose: " + code + " reason: " + reason);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The heartbeat stops whatever the cause of the close.
                        mPingHandler.removeCallbacksAndMessages(null);
                        // A socket closed by onDestroy is no end of the meeting.
                        if (!mBackPressed && !isDestroyed()) {
                            Toast.makeText(MeetingChatActivity.this, "会议已结束，创建人将对会议内容进行整理，稍后可在多人会议中查看结果", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                Log.d("ChatActivity", "onError");
            }
        };
        mClient.connect();
    }

    @Override
    protected void onDestroy() {
        // Closing the client leads to onClose, whose isDestroyed() check keeps it from showing the
        // meeting-ended toast here.
        super.onDestroy();
        mPingHandler.removeCallbacksAndMessages(null);
        if (mClient != null) {
            mClient.close();
        }
    }

    /**
     * JSONObject.quote returns a complete JSON string literal including its quotes, which is why
     * password, name and avatar fill bare %s slots. The id and token slots have literal quotes
     * around them in the format string instead.
     */
    private void sendCerificate() {
        UserItem user = NMIDeaReference.instance().getUserItem();
        String body = String.format("{\"type\":\"conf_user_come\", \"info\":{\"conference_id\":\"%s\", \"conference_password\":%s, \"user_conf_name\":%s,\"user_avatar\":%s, \"user_token\":\"%s\"}}",
                mMeetingId, JSONObject.quote(mMeetingPwd), JSONObject.quote(user.userName), JSONObject.quote(user.avatar), NMIDeaReference.instance().loginToken());
        mClient.send(body);
    }

    /**
     * The ping is skipped while the socket is closing or already closed.
     */
    private void pingPong() {
        if (!mClient.isClosing() && !mClient.isClosed()) {
            mClient.sendFrame(mPingData);
        }
    }

    /**
     * This shared handler has no handleMessage override, so the replies to sendMessage and
     * tagMessage are not acted on.
     */
    private Handler mMessageHandler = new Handler();

    /**
     * Text messages pass an empty image URL, and image messages pass empty text.
     */
    private void sendMessage(String content, String imageUrl) {
        // message text and file url are quoted so user input cannot break the JSON body
        String body = String.format("{\"conference_id\":\"%s\", \"message\":%s, \"file\": %s}",
                mMeetingId, JSONObject.quote(content), JSONObject.quote(imageUrl));
        MeetingModel.sendMessage(this, mMessageHandler, body);
    }

    /**
     * The tag value is 1 when item.voted is true and 0 otherwise.
     */
    private void tagMessage(MessageItem item) {
        String body = String.format("{\"conference_id\":\"%s\", \"record_idx\":\"%s\", \"tag\":%d}",
                mMeetingId, item.recordId, item.voted ? 1 : 0);
        MeetingModel.tagMessage(this, mMessageHandler, body);
    }

    /**
     * Frames come in two shapes: one with "code" is the reply to the join certificate, and one
     * with "type" is a meeting event. On a JSONException the frame is logged and dropped.
     */
    private void parseMessageResult(String message) {
        try {
            JSONObject object = new JSONObject(message);
            if (object.has("code")) {
                // reply to conf_user_come
                JSONObject data = object.optJSONObject("data");
                JSONObject info = data.optJSONObject("info");
                // user_role 0 means admin; any other value clears admin status.
                if (info.getInt("user_role") == 0) { // manager
                    mIsAdmin = true;
                } else {
                    mIsAdmin = false;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first heartbeat goes out 3000 ms after the role reply, and later
                        // ones every 180000 ms.
                        mPingHandler.sendEmptyMessageDelayed(0, 3000);
                        m_exitView.setVisibility(mIsAdmin ? View.VISIBLE : View.GONE);
                    }
                });
            } else if (object.has("type")) {
                String type = object.optString("type");
                JSONObject info = object.optJSONObject("info");
                if (type.equals("conf_user_message")) {
                    String content;
                    boolean isImage = false;
                    // A non-empty msg_file marks an image message whose content is the file URL;
                    // otherwise the text comes from msg_data.
                    content = info.optString("msg_file");
                    if (TextUtils.isEmpty(content)) {
                        content = info.optString("msg_data");
                    } else {
                        isImage = true;
                    }
                    String avatar = "";
                    // The sender name defaults to the login phone and is replaced by
                    // user_conf_name when the frame provides one.
                    String userName = NMIDeaReference.instance().loginPhone();
                    JSONObject userObj = object.optJSONObject("user");
                    if (userObj != null) {
                        avatar = userObj.optString("user_avatar");
                        String confName = userObj.optString("user_conf_name");
                        if (!TextUtils.isEmpty(confName)) {
                            userName = confName;

                        }
                    }
                    String recordId = info.optString("record_idx");
                    int index = Integer.valueOf(recordId);
                    // For example, if the first message has record_idx 42, mIndex becomes 41, and
                    // a refresh then requests the range 31 to 41.
                    if (index > 0 && !mFirstTimeGetMessage) {
                        mCanFetchData = true;
                        mFirstTimeGetMessage = true;
                        mIndex = index - 1;
                    }
                    String userId = info.optString("msg_user_id");
                    String date = info.optString("msg_time"); // 2013-10-19 20:28:24
                    // Keeps the part from the space onward, so "2013-10-19 20:28:24" becomes "
                    // 20:28:24" with its leading space.
                    int startIndex = date.indexOf(" ");
                    date = date.substring(startIndex, date.length());
                    boolean voted = info.optString("msg_tag").equals("1");
                    final MessageItem item = new MessageItem();
                    item.recordId = recordId;
                    item.isImage = isImage;
                    // Messages whose sender id matches the logged-in user are shown as the user's
                    // own.
                    item.messageType = mUserId.equals(userId) ? MessageItem.MessageType.MESSAGE_FROM_ME : MessageItem.MessageType.MESSAGE_FROM_OTHER;
                    item.sender = userName;
                    item.avatar = avatar;
                    item.date = date;
                    item.content = content;
                    item.voted = voted;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.addItem(item);
                            // Scrolls to the newest message after each addition.
                            m_listView.setSelection(mAdapter.getCount() - 1);
                        }
                    });
                } else if (type.equals("conf_user_tag")) {
                    // only tag messages
                    String recordId = info.optString("record_idx");
                    boolean voted = info.optString("msg_tag").equals("1");
                    // queryItem looks up an item that is already loaded; tags for messages that
                    // are not loaded are ignored.
                    MessageItem item = mAdapter.queryItem(recordId);
                    if (item != null) {
                        item.voted = voted;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter is refreshed on the UI thread after the item was
                                // changed on the socket thread.
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else if (type.equals("conf_user_come")) {
                    // a user joined this meeting
                    final String userName = info.optString("user_conf_name");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m_statusTV.setText(String.format("%s加入会议", userName));
                            m_statusTV.setVisibility(View.VISIBLE);
                            // Clearing pending hides restarts the 2000 ms timer, so each new join
                            // notice stays up for the full time.
                            mUiHandler.removeCallbacksAndMessages(null);
                            mUiHandler.sendEmptyMessageDelayed(0, 2000);
                        }
                    });
                } else {
                    // Any other event type is only logged.
                    Log.d("ChatDebug", "type: " + type);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The exit=true path marks the close as user-caused and finishes; the exit=false path calls
     * setupMeetingDoc. Cancel just dismisses the dialog.
     */
    private void popDialog(String title, String message, final boolean exit) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!exit) {
                            setupMeetingDoc();
                        } else {
                            mBackPressed = true;
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
    }

    /**
     * On success it opens the tidy-up screen, flagged as created and as manager, and finishes.
     * mBackPressed is set first so the close that follows shows no toast. On failure the loading
     * indicator is hidden and the screen stays open.
     */
    private void setupMeetingDoc() {
        // setup meeting doc
        String body = String.format("{\"conference_id\":\"%s\"}", mMeetingId);
        showLoading();
        MeetingModel.closeMeeting(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideLoading();
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    mBackPressed = true;
                    Intent intent = new Intent(MeetingChatActivity.this, MeetingTidyUpActivity.class);
                    intent.putExtra(Constants.MEETING_ID_EXTRA, mMeetingId);
                    intent.putExtra(Constants.MEETING_NAME_EXTRA, mMeetingName);
                    intent.putExtra(Constants.MEETING_CREATE_EXTRA, true);
                    intent.putExtra(Constants.MEETING_IS_MANAGER_EXTRA, true);
                    startActivity(intent);
                    finish();
                }
            }
        }, body);
    }
}
