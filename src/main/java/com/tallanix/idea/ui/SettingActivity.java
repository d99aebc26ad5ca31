/*
 * Settings screen that shows the account rows only when a login token is stored, mirrors and edits
 * the auto-sync preference, and sends taps on to pay, password, help, about, feedback mail and
 * logout. Sync work goes through the shared LocalSyncTools instance. Logout waits for the server
 * reply on a Handler. Only on success does it wipe the stored user, reset the database back to the
 * default name and close the tracked activities.
 */
package com.tallanix.idea.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.UserItem;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.database.IDeaSingleDBController;
import com.tallanix.idea.model.LoginModel;
import com.tallanix.idea.utils.ActivityTerminateManager;
import com.tallanix.idea.utils.DeviceUtil;
import com.tallanix.idea.utils.reference.NMIDeaReference;
import com.tallanix.idea.utils.sync.LocalSyncTools;

public class SettingActivity extends IDeaCommonActivity {

    @BindView(R.id.levelRL)
    View m_levelRL;
    @BindView(R.id.levelTV)
    TextView m_levelTV;

    @BindView(R.id.pwdRL)
    View m_pwdRL;
    @BindView(R.id.autoRL)
    View m_autoRL;
    @BindView(R.id.syncRL)
    View m_syncRL;
    @BindView(R.id.settingSwitch)
    Switch m_switch;
    @BindView(R.id.logoutBtn)
    Button m_logoutBtn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ButterKnife.bind(this);
        // An empty or null token counts as logged out, so the level, password, auto-sync, sync and
        // logout rows are hidden; the other branch expects getUserItem() to be non-null once a
        // token exists.
        String token = NMIDeaReference.instance().loginToken();
        if (TextUtils.isEmpty(token)) {  //not login
            m_levelRL.setVisibility(View.GONE);
            m_pwdRL.setVisibility(View.GONE);
            m_autoRL.setVisibility(View.GONE);
            m_syncRL.setVisibility(View.GONE);
            m_logoutBtn.setVisibility(View.GONE);

        } else {    // already logined
            UserItem userItem = NMIDeaReference.instance().getUserItem();
            boolean isPro = userItem.isMember;
            m_levelTV.setText(isPro ? R.string.title_pro : R.string.level_normal);
            m_levelRL.setVisibility(View.VISIBLE);
            m_pwdRL.setVisibility(View.VISIBLE);
            m_autoRL.setVisibility(View.VISIBLE);
            m_syncRL.setVisibility(View.VISIBLE);
            m_logoutBtn.setVisibility(View.VISIBLE);
        }

        mSyncTool = LocalSyncTools.getInstance(this);
        // Registers this activity as the sync tool's listener before the switch or the sync row
        // can call startSync.
        mSyncTool.setSyncListener(this);

        // The saved state is applied before the listener is attached, so opening the screen with
        // auto-sync on does not start a sync by itself.
        m_switch.setChecked(NMIDeaReference.instance().isAutoSyncOpen());
        m_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once; only switching on starts a sync, and switching off
                // just stores false.
                NMIDeaReference.instance().setAutoSync(isChecked);
                if (isChecked) {
                    startSync();
                }
            }
        });
    }

    public void onSettingBackClicked(View view) {
        finish();
    }

    public void onLevelClicked(View view) {
        startActivity(new Intent(this, UserPayActivity.class));
    }

    public void onChangePwdClicked(View view) {
        startActivity(new Intent(this, ChangePasswordActivity.class));
    }

    public void onSyncClicked(View view) {
        startSync();
    }

    public void onHelpClicked(View view) {
        startActivity(new Intent(this, HelpActivity.class));
    }

    public void onAboutClicked(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void onReportClicked(View view) {
        report();
    }

    /**
     * The loading indicator stays until the logout reply arrives; on any result other than
     * MobileWebApi.SUCCESS the screen stays as it was and the user is still stored.
     */
    public void onLogoutClicked(View view) {
        showLoading();
        LoginModel.logout(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideLoading();
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    NMIDeaReference.instance().saveUserItem(null);
                    // The controller is reset while Constants.DB_NAME still holds the logged-in
                    // name, and only then is the name set to DB_DEFAULT_NAME, so later instance()
                    // calls open the default database.
                    IDeaSingleDBController.instance(SettingActivity.this, Constants.DB_NAME).resetInstance();
                    Constants.DB_NAME = Constants.DB_DEFAULT_NAME;
                    NMIDeaReference.instance().clearAll();

                    m_pwdRL.setVisibility(View.GONE);
                    m_autoRL.setVisibility(View.GONE);
                    m_syncRL.setVisibility(View.GONE);
                    m_logoutBtn.setVisibility(View.GONE);

                    // Closes every activity tracked by the manager, then this one, so no screen
                    // keeps showing the old account.
                    ActivityTerminateManager.getInstance().finishActivityList();
                    finish();
                }
            }
        });
    }

    /**
     * Opens a mail composer through ACTION_SENDTO with a fixed subject and a body holding the
     * device name and Android release; if no app accepts the intent, a short toast is shown
     * instead of crashing.
     */
    private void report() {
        try {
            Intent mail = new Intent(Intent.ACTION_SENDTO);
            mail.setType("message/rfc822");
            mail.putExtra(Intent.EXTRA_SUBJECT, "\u7075\u6726 \u53cd\u9988");
            String deviceName = DeviceUtil.getDeviceName();
            String osVersion = Build.VERSION.RELEASE;
            String message = String.format("\u8bbe\u5907\u540d\u79f0: %s\n\u7cfb\u7edf\u7248\u672c: %s", deviceName, osVersion);
            mail.putExtra(Intent.EXTRA_TEXT, message);
            mail.setData(Uri.parse("mailto:support@feedback.example"));
            mail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mail);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.cannot_find_activity, Toast.LENGTH_SHORT).show();
        }
    }
}
