/*
 * Lets the user create a meeting from a name and a password. Tapping the meeting text view
 * validates both fields, hides the keyboard, shows a loading indicator and posts the pair as a
 * JSON body through MeetingModel.createMeeting. On success the callback stores the password under
 * the returned conference id in NMIDeaReference. It then opens MeetingChatActivity with the id,
 * short id, name, password and a create flag, and finishes this screen. On failure it only hides
 * the loader.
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

import org.json.JSONObject;

public class MeetingCreateActivity extends IDeaCommonActivity implements View.OnClickListener {

    @BindView(R.id.ideaTopbar)
    IDeaMainTopView m_topBar;

    @BindView(R.id.nameET)
    EditText m_nameET;
    @BindView(R.id.passwordET)
    EditText m_passwordET;
    @BindView(R.id.meetingTV)
    TextView m_meetingTV;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_create);

        ButterKnife.bind(this);
        m_topBar.init(R.mipmap.btn_back, -1, R.string.title_meeting_create);
        m_topBar.setClickListener(this);

        m_meetingTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createMeeting();
            }
        });
    }

    /**
     * The name is checked before the password, so with both empty only the meeting-name error
     * shows. Either empty field returns before any network call.
     */
    public void createMeeting() {
        final String name = m_nameET.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.error_meeting_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        final String password = m_passwordET.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.error_password_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the field that currently has focus is passed to hideKeyboard; if neither has focus,
        // nothing is hidden.
        if (m_nameET.isFocused()) {
            hideKeyboard(m_nameET);
        }
        else if (m_passwordET.isFocused()) {
            hideKeyboard(m_passwordET);
        }

        showLoading();
        // quote() escapes the user input so it stays a valid JSON string
        String postContent = String.format("{\"conference_name\":%s, \"conference_password\":%s}",
                JSONObject.quote(name), JSONObject.quote(password));

        MeetingModel.createMeeting(this, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                hideLoading();
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    MeetingItem item = (MeetingItem) msg.obj;

                    // Stored here so that MeetingDetailActivity can read the password back by
                    // conference id when its intent carries none.
                    NMIDeaReference.instance().saveValue(item.conference_id,password);

                    Intent intent = new Intent(MeetingCreateActivity.this, MeetingChatActivity.class);
                    intent.putExtra(Constants.MEETING_ID_EXTRA, item.conference_id);
                    intent.putExtra(Constants.MEETING_SHORT_EXTRA, item.shortConference);
                    intent.putExtra(Constants.MEETING_NAME_EXTRA, name);
                    intent.putExtra(Constants.MEETING_PASSWORD_EXTRA, password);
                    intent.putExtra(Constants.MEETING_CREATE_EXTRA, true);

                    startActivity(intent);
                    // Finishing removes the form from the back stack, so going back from the chat
                    // does not return to it.
                    finish();
                }
            }
        }, postContent);
    }

    @Override
    public void onClick(View v) {
        // Any click the top bar reports finishes the screen; the clicked view's id is not checked.
        finish();
    }
}
