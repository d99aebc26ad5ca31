/*
 * Runs the login screen: onLoginClicked checks that both fields are non-empty, hides the keyboard,
 * shows loading and posts a JSON login body through LoginModel. On success it saves the phone and
 * calls fetchUserProfile, which hides loading and, if that request also succeeds, starts a sync.
 * The sync callbacks then decide the outcome: the screen closes when sync finishes without
 * conflict, and a failed sync opens a dialog to retry or turn auto sync off. The activity
 * registers with ActivityTerminateManager in onCreate and removes itself in onDestroy, and a
 * layout listener scrolls the header away while the soft keypad is open.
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
import android.widget.ScrollView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import org.json.JSONObject;

import com.tallanix.idea.R;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.model.LoginModel;
import com.tallanix.idea.model.UserModel;
import com.tallanix.idea.utils.ActivityTerminateManager;
import com.tallanix.idea.utils.reference.NMIDeaReference;
import com.tallanix.idea.utils.sync.LocalSyncTools;
import com.tallanix.idea.widgets.IDeaMainTopView;

public class LoginActivity extends IDeaCommonActivity implements LocalSyncTools.OnSyncListener, View.OnClickListener {

    @BindView(R.id.ideaTopbar)
    IDeaMainTopView m_topBar;

    @BindView(R.id.scrollView)
    ScrollView m_scrollView;

    @BindView(R.id.rootView)
    View m_rootView;

    @BindView(R.id.loginTopView)
    View m_topView;

    @BindView(R.id.phoneET)
    EditText m_phoneET;

    @BindView(R.id.passwordET)
    EditText m_passwordET;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        m_topBar.init(R.mipmap.btn_back, -1, R.string.title_login);
        // Any click reported by the top bar reaches onClick, which finishes the screen.
        m_topBar.setClickListener(this);
        ActivityTerminateManager.getInstance().addActivity(this);
        // The listener runs on every layout pass, so it sees the window shrink when the keypad
        // opens and grow back when it closes.
        m_rootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r=new Rect();
                        m_rootView.getWindowVisibleDisplayFrame(r);
                        int screenHeight=m_rootView.getRootView().getHeight();
                        //r.bottom is the position above soft keypad or device button.
                        //if keypad is shown, the r.bottom is smaller than that before.
                        int keypadHeight=screenHeight-r.bottom;

                        // scroll the top view away while the soft keypad is shown
                        if (keypadHeight > screenHeight * 0.3) {
                            m_scrollView.scrollTo(0, m_topView.getHeight());
                        } else {
                            m_scrollView.scrollTo(0, 0);
                        }
                    }
                });

        // Prefills the phone number last saved after a successful login.
        m_phoneET.setText(NMIDeaReference.instance().loginPhone());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityTerminateManager.getInstance().removeActivity(this);
    }

    /**
     * 登录点击
     */
    public void onLoginClicked(View view){
        String phone = m_phoneET.getText().toString();
        // Only empty input is rejected; whitespace-only values are sent as they are.
        if(TextUtils.isEmpty(phone)){
            Toast.makeText(this, R.string.error_phone_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        String password = m_passwordET.getText().toString();
        if(TextUtils.isEmpty(password)){
            Toast.makeText(this, R.string.error_password_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the focused field needs its keyboard hidden, so at most one of the two calls runs.
        if(m_phoneET.isFocused()){
            hideKeyboard(m_phoneET);
        } else if(m_passwordET.isFocused()){
            hideKeyboard(m_passwordET);
        }

        showLoading();
        // JSONObject.quote adds the surrounding quotes and escapes special characters, so a
        // password like a"b is sent as "a\"b" and the body stays valid JSON.
        String requestBody = String.format("{\"phone\":%s, \"password\":%s}",
                JSONObject.quote(phone), JSONObject.quote(password));
        // A no-argument Handler binds to the calling thread's looper, so the callback runs on the
        // UI thread that made it.
        LoginModel.login(this, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // On success loading stays visible until fetchUserProfile's callback hides it, and
                // the phone is stored only after the server accepts the login.
                if(msg.arg1 == MobileWebApi.SUCCESS){
                    NMIDeaReference.instance().saveLoginPhone(phone);
                    fetchUserProfile();
                } else {
                    hideLoading();
                }
            }
        }, requestBody);
    }

    /**
     * 获取用户信息
     */
    private void fetchUserProfile(){
        UserModel.fetchUserInfo(this, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Loading is hidden whether or not the profile request succeeds; sync only starts
                // on success.
                hideLoading();
                if(msg.arg1 != MobileWebApi.SUCCESS){
                    return;
                }
                startSync();
            }
        });
    }

    public void onForgetPasswordClicked(View view){
        if(m_phoneET.isFocused()){
            hideKeyboard(m_phoneET);
        } else if(m_passwordET.isFocused()){
            hideKeyboard(m_passwordET);
        }
        startActivity(new Intent(this, ForgetPasswordActivity.class));
    }

    public void onRegisterClicked(View view){
        if(m_phoneET.isFocused()){
            hideKeyboard(m_phoneET);
        } else if(m_passwordET.isFocused()){
            hideKeyboard(m_passwordET);
        }
        startActivity(new Intent(this, RegisterActivity.class));
    }

    @Override
    public void onSyncFinished(boolean hasConflict) {
        // When a conflict is reported, the screen simply stays open and nothing else happens here.
        if(!hasConflict){
            finish();
        }
    }

    @Override
    public void onSyncFailed() {
        super.onSyncFailed();
        // The superclass handler runs first; this screen then asks the user how to proceed.
        popSyncFailDialog();
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    private void popSyncFailDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.title_sync_failed)
                .setMessage(R.string.message_sync_failed)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry restarts the same sync, which reports back through onSyncFinished
                        // or onSyncFailed again.
                        startSync();
                    }
                })
                .setNegativeButton(R.string.cancel_auto_sync, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining disables auto sync and closes the screen even though this sync
                        // did not complete.
                        NMIDeaReference.instance().setAutoSync(false);
                        finish();
                    }
                })
                .create();
        dialog.show();
    }
}
