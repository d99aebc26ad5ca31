/*
 * Validates an old, new and repeated password, sends the change through LoginModel and closes the
 * screen on success. The checks run in a fixed order and stop at the first problem with a toast.
 * Only after all of them pass does it hide the keyboard, show the loading indicator and send the
 * request. The reply arrives on a Handler created on the UI thread.
 */
package com.tallanix.idea.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallanix.idea.R;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.model.LoginModel;

import org.json.JSONObject;

public class ChangePasswordActivity extends IDeaCommonActivity
{
    @BindView(R.id.pwdOldET) EditText m_oldET;
    @BindView(R.id.pwdNewET) EditText m_newET;
    @BindView(R.id.pwdRepeatET) EditText m_repeatET;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        ButterKnife.bind(this);
    }

    /**
     * Left empty: nothing on this screen reacts when the network comes back.
     */
    @Override
    protected void networkConnected()
    {

    }

    public void onChangePasswordBackClicked(View v)
    {
        finish();
    }

    public void onSaveClicked(View v)
    {
        // Fields are checked top to bottom. An empty field gets a toast and takes focus so the
        // user can type straight into it.
        String oldPassword = m_oldET.getText().toString();
        if (TextUtils.isEmpty(oldPassword))
        {
            Toast.makeText(this, R.string.error_password_empty, Toast.LENGTH_SHORT).show();
            m_oldET.requestFocus();
            return;
        }

        String newPassword = m_newET.getText().toString();
        if (TextUtils.isEmpty(newPassword))
        {
            Toast.makeText(this, R.string.error_new_password_empty, Toast.LENGTH_SHORT).show();
            m_newET.requestFocus();
            return;
        }

        String repeatPassword = m_repeatET.getText().toString();
        if (TextUtils.isEmpty(repeatPassword))
        {
            Toast.makeText(this, R.string.error_repeat_password_empty, Toast.LENGTH_SHORT).show();
            m_repeatET.requestFocus();
            return;
        }

        // This check comes after the empty checks, so both values are non-empty here; focus is
        // left where it is.
        if (!newPassword.equals(repeatPassword))
        {
            Toast.makeText(this, R.string.error_repeat_password_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        // The keyboard is hidden through whichever field has focus; if none of the three does, it
        // is left as it is.
        if (m_oldET.isFocused())
        {
            hideKeyboard(m_oldET);
        }
        else if (m_newET.isFocused())
        {
            hideKeyboard(m_newET);
        }
        else if (m_repeatET.isFocused())
        {
            hideKeyboard(m_repeatET);
        }

        // With old password abc and new password x"y, the body below becomes
        // {"old_password":"abc", "new_password":"x\"y"}.
        showLoading();

        // JSONObject.quote escapes the passwords and wraps them in quotes
        String body = String.format("{\"old_password\":%s, \"new_password\":%s}",
                JSONObject.quote(oldPassword), JSONObject.quote(newPassword));
        // new Handler() binds to the calling thread's looper, here the UI thread, so handleMessage
        // can show toasts and finish the activity.
        LoginModel.changePassword(this, new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Loading is hidden for every reply; only arg1 equal to MobileWebApi.SUCCESS
                // closes the screen, and otherwise the entered text stays.
                hideLoading();
                if (msg.arg1 == MobileWebApi.SUCCESS)
                {
                    Toast.makeText(ChangePasswordActivity.this, "修改密码成功", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }, body);
    }
}
