/*
 * Registration screen: the user requests a verification code, fills in phone, code and password,
 * and registers through LoginModel. The code button starts a countdown on mCountHandler, which is
 * cancelled when the request fails or the screen is destroyed. A successful registration caches a
 * user item holding only the phone and starts the sync inherited from IDeaCommonActivity.
 * onSyncFinished and onSyncFailed then close the activity list, offer a retry, or turn auto sync
 * off. A layout listener scrolls the form while the soft keyboard covers much of the screen.
 */
package com.tallanix.idea.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.UserItem;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.model.LoginModel;
import com.tallanix.idea.utils.ActivityTerminateManager;
import com.tallanix.idea.utils.reference.NMIDeaReference;
import com.tallanix.idea.widgets.IDeaMainTopView;

import org.json.JSONObject;

public class RegisterActivity extends IDeaCommonActivity implements View.OnClickListener {

    @BindView(R.id.rootView)
    View m_rootView;
    @BindView(R.id.scrollView)
    View m_scrollView;
    @BindView(R.id.registerTopView)
    View m_topView;
    @BindView(R.id.ideaTopbar)
    IDeaMainTopView m_topBar;
    @BindView(R.id.phoneET)
    EditText m_phoneET;
    @BindView(R.id.verifyCodeET)
    EditText m_codeET;
    @BindView(R.id.passwordET)
    EditText m_passwordET;
    @BindView(R.id.verifyCodeTV)
    TextView m_codeTV;

    /**
     * Seconds left to display; reset to 59 whenever the countdown ends or is cancelled.
     */
    private int mCount = 59;
    /**
     * The countdown posts messages of what 1 to itself. The first shows 59, and each later one, a
     * second apart, shows one less. After "0" is shown mCount is -1, so the next message restores
     * the button text and clickability about 60 seconds after the tap.
     */
    private Handler mCountHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (mCount == -1) {
                m_codeTV.setClickable(true);
                m_codeTV.setText(R.string.login_verify_code);
                mCount = 59;
            } else {
                m_codeTV.setText(String.valueOf(mCount));
                mCountHandler.sendEmptyMessageDelayed(1, 1000);
                --mCount;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ButterKnife.bind(this);

        m_topBar.init(R.mipmap.btn_back, -1, R.string.title_register);
        m_topBar.setClickListener(this);

        // Added to the shared list that onSyncFinished closes through finishActivityList;
        // onDestroy removes it again.
        ActivityTerminateManager.getInstance().addActivity(this);

        m_rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                m_rootView.getWindowVisibleDisplayFrame(r);

                int screenHeight = m_rootView.getRootView().getHeight();
                // The height below the visible frame is taken as the keyboard. A 1920 px root with
                // visible bottom 1100 gives 820, above 30% (576), so the form scrolls by the top
                // view's height to keep the fields in sight.
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.3) {
                    m_scrollView.scrollTo(0, m_topView.getHeight());
                } else {
                    m_scrollView.scrollTo(0, 0);
                }
            }
        });

        m_phoneET.setText(NMIDeaReference.instance().loginPhone());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityTerminateManager.getInstance().removeActivity(this);
        // Pending countdown messages are dropped so the handler never touches the views of a
        // destroyed activity.
        mCountHandler.removeMessages(1);
    }

    public void onPrivacyClicked(View v) {
        startActivity(new Intent(this, PrivacyActivity.class));
    }

    public void onVerifyCodeClicked(View v) {
        String phone = m_phoneET.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.error_phone_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // While the countdown runs the code view is unclickable, so repeated taps cannot start a
        // second countdown or request.
        if (!m_codeTV.isClickable())
            return;

        // The countdown starts at once rather than on the server's reply.
        m_codeTV.setClickable(false);
        mCountHandler.sendEmptyMessage(1);

        final String body = String.format("{\"phone\":%s, \"type\":%d}", JSONObject.quote(phone), 1);
        LoginModel.fetchVerifyCode(this, new Handler() {
            public void handleMessage(Message msg) {
                // A failed request stops the countdown and makes the button clickable again so
                // the user can retry.
                if (msg.arg1 != MobileWebApi.SUCCESS) {
                    mCountHandler.removeMessages(1);
                    mCount = 59;
                    m_codeTV.setText(R.string.login_verify_code);
                    m_codeTV.setClickable(true);
                }
            }
        }, body);
    }

    public void onRegisterClicked(View v) {
        // Fields are checked in screen order (phone, code, password); the first empty one gets a
        // toast and focus, and nothing is sent.
        final String phone = m_phoneET.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.error_phone_empty, Toast.LENGTH_SHORT).show();
            m_phoneET.requestFocus();
            return;
        }

        String verifyCode = m_codeET.getText().toString();
        if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(this, R.string.error_verify_code_empty, Toast.LENGTH_SHORT).show();
            m_codeET.requestFocus();
            return;
        }

        String password = m_passwordET.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.error_password_empty, Toast.LENGTH_SHORT).show();
            m_passwordET.requestFocus();
            return;
        }

        // Hides the keyboard of whichever field holds focus before the loading indicator appears.
        if (m_phoneET.isFocused())
            hideKeyboard(m_phoneET);
        else if (m_codeET.isFocused())
            hideKeyboard(m_codeET);
        else if (m_passwordET.isFocused())
            hideKeyboard(m_passwordET);

        showLoading();

        final String body = String.format("{\"phone\":%s, \"password\":%s, \"verification_code\":%s}",
                JSONObject.quote(phone), JSONObject.quote(password), JSONObject.quote(verifyCode));
        LoginModel.register(this, new Handler() {
            public void handleMessage(Message msg) {
                hideLoading();
                // A fresh UserItem holding only the phone replaces the cached user, and the phone
                // is kept to prefill the next login form. On failure only the indicator is hidden.
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    UserItem item = new UserItem();
                    item.phone = phone;
                    NMIDeaReference.instance().saveUserItem(item);
                    NMIDeaReference.instance().saveLoginPhone(phone);

                    startSync();
                }
            }
        }, body);
    }

    public void onLoginClicked(View v) {
        if (m_phoneET.isFocused())
            hideKeyboard(m_phoneET);
        else if (m_codeET.isFocused())
            hideKeyboard(m_codeET);
        else if (m_passwordET.isFocused())
            hideKeyboard(m_passwordET);

        finish();
    }

    public void onSyncFinished(boolean hasConflict) {
        // With a conflict the screen stays open; otherwise the shared activity list is finished.
        if (!hasConflict) {
            ActivityTerminateManager.getInstance().finishActivityList();
        }
    }

    public void onSyncFailed() {
        super.onSyncFailed();
        // After the base handling the user may retry or cancel; cancelling turns auto sync off and
        // leaves the screen.
        popSyncFailDialog();
    }

    @Override
    public void onClick(View v) {
        // Only the top bar is given this listener, so any click it reports closes the screen.
        finish();
    }

    private void popSyncFailDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.title_sync_failed)
                .setMessage(R.string.message_sync_failed)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSync();
                    }
                })
                .setNegativeButton(R.string.cancel_auto_sync, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NMIDeaReference.instance().setAutoSync(false);
                        finish();
                    }
                }).create();

        dialog.show();
    }

}
