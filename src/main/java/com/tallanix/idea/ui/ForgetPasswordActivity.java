/*
 * Drives the password-reset screen: the user enters a phone number, requests a verification code,
 * then submits that code with a new password. Tapping the code label sends a request through
 * LoginModel. On success it starts a once-a-second countdown in mCountHandler, and the label stays
 * unclickable until the countdown ends. A layout listener scrolls the form past its header while
 * the soft keyboard is open. Submission checks each field in turn, hides the keyboard, shows the
 * inherited loading dialog and closes the screen when the server reports success.
 */
package com.tallanix.idea.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallanix.idea.R;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.model.LoginModel;
import com.tallanix.idea.widgets.IDeaMainTopView;

import org.json.JSONObject;

public class ForgetPasswordActivity extends IDeaCommonActivity {

    @BindView(R.id.ideaTopbar)
    IDeaMainTopView m_topBar;
    @BindView(R.id.rootView)
    View m_rootView;
    @BindView(R.id.scrollView)
    View m_scrollView;
    @BindView(R.id.registerTopView)
    View m_topView;
    @BindView(R.id.phoneET)
    EditText m_phoneET;
    @BindView(R.id.verifyCodeET)
    EditText m_codeET;
    @BindView(R.id.passwordET)
    EditText m_passwordET;
    @BindView(R.id.verifyCodeTV)
    TextView m_codeTV;

    /**
     * Seconds left in the resend countdown. handleMessage shows the value and then decrements it,
     * so the label runs from 59 down to 0. The reset to 59 when it reaches -1 prepares the next
     * request.
     */
    private int mCount = 59;
    /**
     * Each message either shows the next number and schedules another message one second later,
     * or, once mCount is -1, restores the label text and clickability. Trace: the first message
     * shows 59 and leaves 58. The sixtieth shows 0 and leaves -1. The sixty-first resets the label
     * and sends nothing more, so the chain stops.
     */
    private Handler mCountHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mCount == -1) {
                m_codeTV.setClickable(true);
                m_codeTV.setText(R.string.login_verify_code);
                mCount = 59;
            } else {
                m_codeTV.setText(String.valueOf(mCount));
                mCountHandler.sendEmptyMessageDelayed(1, 1000);
                mCount--;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        ButterKnife.bind(this);
        m_topBar.init(R.mipmap.btn_back, -1, R.string.title_forget_password);
        m_topBar.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Runs on every layout pass. The root view height minus the visible frame's bottom gives
        // the covered space, which is taken as the keyboard height. Example: with a 2000px root
        // and a visible bottom of 1200, 800 exceeds 600 (30%), so the form scrolls down by the
        // header's height. Otherwise it scrolls back to the top.
        m_rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                m_rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = m_rootView.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.3) {
                    m_scrollView.scrollTo(0, m_topView.getHeight());
                } else {
                    m_scrollView.scrollTo(0, 0);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending countdown message so the handler does not update the label after the
        // activity is destroyed.
        mCountHandler.removeMessages(1);
    }

    /**
     * Overridden with an empty body, so this screen never shows the inherited sync prompt when the
     * network returns.
     */
    @Override
    protected void networkConnected() {

    }

    /**
     * The view argument is not used. An empty phone number stops the request before the label is
     * touched.
     */
    public void onVerifyCodeClicked(View view) {
        String phoneString = m_phoneET.getText().toString();
        if (TextUtils.isEmpty(phoneString)) {
            Toast.makeText(this, R.string.error_phone_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        //按钮可点击时才请求验证码，成功后进入倒计时
        if (m_codeTV.isClickable()) {
            // Disabled before the request goes out, so a second tap cannot send a duplicate
            // request while one is pending.
            m_codeTV.setClickable(false);
            // JSONObject.quote escapes the phone number and wraps it in quotes, which keeps the
            // JSON valid for any input. The type field is fixed at 2 for this screen.
            String data = String.format("{\"phone\":%s, \"type\":%d}", JSONObject.quote(phoneString), 2);
            LoginModel.fetchVerifyCode(this, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // A successful request starts the countdown at once. Any other result makes
                    // the label clickable again so the user can retry.
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        mCountHandler.sendEmptyMessage(1);
                    } else {
                        m_codeTV.setClickable(true);
                    }
                }
            }, data);
        }
    }

    /**
     * Checks phone, code and password in that order. It stops at the first empty field, shows a
     * toast and moves focus to that field.
     */
    public void onSubmitClicked(View view) {
        String phoneString = m_phoneET.getText().toString();
        if (TextUtils.isEmpty(phoneString)) {
            Toast.makeText(this, R.string.error_phone_empty, Toast.LENGTH_SHORT).show();
            m_phoneET.requestFocus();
            return;
        }

        String verifyCodeString = m_codeET.getText().toString();
        if (TextUtils.isEmpty(verifyCodeString)) {
            Toast.makeText(this, R.string.error_verify_code_empty, Toast.LENGTH_SHORT).show();
            m_codeET.requestFocus();
            return;
        }

        String passwordString = m_passwordET.getText().toString();
        if (TextUtils.isEmpty(passwordString)) {
            Toast.makeText(this, R.string.error_password_empty, Toast.LENGTH_SHORT).show();
            m_passwordET.requestFocus();
            return;
        }

        // The keyboard is closed through the focused field's window. If none of the three fields
        // has focus, this step is skipped.
        if (m_phoneET.isFocused()) {
            hideKeyboard(m_phoneET);
        } else if (m_codeET.isFocused()) {
            hideKeyboard(m_codeET);
        } else if (m_passwordET.isFocused()) {
            hideKeyboard(m_passwordET);
        }
        showLoading();
        // All three values pass through JSONObject.quote, so quotes or backslashes in them cannot
        // break the request body.
        String data = String.format("{\"phone\":%s, \"password\":%s, \"verification_code\":%s}", JSONObject.quote(phoneString), JSONObject.quote(passwordString), JSONObject.quote(verifyCodeString));
        LoginModel.forgetPassword(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The loading dialog is hidden for every result. The screen stays open unless the
                // server reports success.
                hideLoading();
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    Toast.makeText(ForgetPasswordActivity.this, "设置新密码成功", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }, data);
    }

}
