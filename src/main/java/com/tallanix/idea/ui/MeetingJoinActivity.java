/*
 * Lets the user join an existing meeting by entering its identifier and a password. onCreate
 * reuses the create-meeting layout and relabels its first field and action button for joining.
 * tryJoinMeeting checks both inputs and sends a lookup through MeetingModel. The reply comes back
 * on a Handler; if the meeting is open and enterable, the password is stored, MeetingChatActivity
 * starts and this screen closes. Inputs of 36 characters are looked up by id and all others by
 * name, and both paths handle the reply the same way.
 */
package com.tallanix.idea.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.MeetingItem;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.model.MeetingModel;
import com.tallanix.idea.utils.reference.NMIDeaReference;
import com.tallanix.idea.widgets.IDeaMainTopView;

/**
 * The activity is the top bar's click listener, and every click it receives finishes the activity,
 * whichever part of the bar was tapped.
 */
public class MeetingJoinActivity extends IDeaCommonActivity implements View.OnClickListener{
    @BindView(R.id.ideaTopbar)
    IDeaMainTopView m_topBar;
    @BindView(R.id.nameTV)
    TextView m_nameTV;
    @BindView(R.id.meetingTV)
    TextView m_meetingTV;
    @BindView(R.id.nameET)
    EditText m_nameET;
    @BindView(R.id.passwordET)
    EditText m_passwordET;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout belongs to the create screen, so the setText and setHint calls below are what
        // make it read as a join form.
        setContentView(R.layout.activity_meeting_create);
        ButterKnife.bind(this);

        m_topBar.init(R.mipmap.btn_back, -1, R.string.title_meeting_join);
        // Top-bar clicks reach onClick below, which only calls finish().
        m_topBar.setClickListener(this);

        m_nameTV.setText(R.string.meeting_id);
        m_nameET.setHint(R.string.meeting_hint_id);
        m_meetingTV.setText(R.string.meeting_join);
        m_meetingTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryJoinMeeting();
            }
        });
    }

    /**
     * Each validation failure shows a toast and returns before any request is sent. The raw text
     * is used untrimmed, so a value of only spaces passes TextUtils.isEmpty and is sent as is.
     */
    public void tryJoinMeeting() {
        final String shortName = m_nameET.getText().toString();
        if (TextUtils.isEmpty(shortName)) {
            Toast.makeText(this, R.string.error_meeting_id_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        final String password = m_passwordET.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.error_password_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The keyboard is hidden only for the field that holds focus; if neither field is focused,
        // nothing is hidden.
        if (m_nameET.isFocused()) {
            hideKeyboard(m_nameET);
        } else if (m_passwordET.isFocused()) {
            hideKeyboard(m_passwordET);
        }
        // The loading indicator is paired with the hideLoading call at the top of each handler,
        // which runs on every reply whatever its result.
        showLoading();
        // A 36-character input is treated as a conference id, anything else as a meeting name
        if (shortName.length() == 36) {
            // A Handler built with no arguments uses the looper of the thread that creates it,
            // here the UI thread from the click, so handleMessage can touch views and start
            // activities.
            MeetingModel.fetchState(this, new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    hideLoading();
                    // On any result other than SUCCESS, the only visible effect is that the
                    // loading indicator goes away.
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        MeetingItem item = (MeetingItem) msg.obj;
                        // Both flags must be true; otherwise the fixed toast is shown and the user
                        // stays on this screen to edit the inputs.
                        if (item.isOpen && item.canEnter) {
                            // The password is stored under the conference id before the chat
                            // screen starts, and is also passed in the intent.
                            NMIDeaReference.instance().saveValue(item.conference_id, password);
                            Intent intent = new Intent(MeetingJoinActivity.this, MeetingChatActivity.class);
                            intent.putExtra(Constants.MEETING_ID_EXTRA, item.conference_id);
                            intent.putExtra(Constants.MEETING_NAME_EXTRA, item.conference_name);
                            intent.putExtra(Constants.MEETING_PASSWORD_EXTRA, password);
                            intent.putExtra(Constants.MEETING_CREATE_EXTRA, false);
                            startActivity(intent);
                            // Finishing here takes the join form off the back stack, so going back
                            // from the chat skips it.
                            finish();
                        } else {
                            Toast.makeText(MeetingJoinActivity.this, "很抱歉，会议无法进入", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }, shortName);
        } else {
            // For example, "design-review" has 13 characters and takes this name lookup; the reply
            // handling matches the id branch line for line.
            MeetingModel.fetchStateByName(this, new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    hideLoading();
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        MeetingItem item = (MeetingItem) msg.obj;
                        if (item.isOpen && item.canEnter) {
                            NMIDeaReference.instance().saveValue(item.conference_id, password);
                            Intent intent = new Intent(MeetingJoinActivity.this, MeetingChatActivity.class);
                            intent.putExtra(Constants.MEETING_ID_EXTRA, item.conference_id);
                            intent.putExtra(Constants.MEETING_NAME_EXTRA, item.conference_name);
                            intent.putExtra(Constants.MEETING_PASSWORD_EXTRA, password);
                            intent.putExtra(Constants.MEETING_CREATE_EXTRA, false);
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(MeetingJoinActivity.this, "很抱歉，会议无法进入", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }, shortName);
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
