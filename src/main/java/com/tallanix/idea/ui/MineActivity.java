/*
 * Shows the personal menu: a top bar with a back button and five action rows for profile,
 * settings, help, about and feedback. onCreate labels the rows and registers the activity with
 * ActivityTerminateManager, which onDestroy undoes. onResume refreshes the user row from the
 * stored user. onActionViewClicked routes row taps and sends the profile and settings rows to
 * login when no login token is stored, while the feedback row composes an email with device
 * details.
 */
package com.tallanix.idea.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.UserItem;
import com.tallanix.idea.utils.ActivityTerminateManager;
import com.tallanix.idea.utils.DeviceUtil;
import com.tallanix.idea.utils.reference.NMIDeaReference;
import com.tallanix.idea.widgets.IDeaActionView;
import com.tallanix.idea.widgets.IDeaMainTopView;

public class MineActivity extends Activity implements View.OnClickListener
{
    @BindView(R.id.mineTopView)
    IDeaMainTopView m_topView;
    @BindView(R.id.userTAV)
    IDeaActionView  m_userAV;
    @BindView(R.id.settingTAV)
    IDeaActionView  m_settingAV;
    @BindView(R.id.helpTAV)
    IDeaActionView  m_helpAV;
    @BindView(R.id.aboutTAV)
    IDeaActionView  m_aboutAV;
    @BindView(R.id.reportTAV)
    IDeaActionView  m_reportAV;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);
        ButterKnife.bind(this);

        // The top bar's clicks come to onClick, where only the left image finishes the activity.
        m_topView.init(R.mipmap.btn_back, -1, R.string.title_mine);
        m_topView.setClickListener(this);

        initActionViews();

        // Registered for the lifetime of the activity; onDestroy removes it again.
        ActivityTerminateManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        ActivityTerminateManager.getInstance().removeActivity(this);
    }

    private void initActionViews()
    {
        m_userAV.init(R.mipmap.btn_menu_mine, R.string.mine_user_title, R.string.mine_user_brief);
        m_settingAV.init(R.mipmap.btn_menu_setting, R.string.mine_setting_title, R.string.mine_setting_brief);
        m_helpAV.init(R.mipmap.btn_menu_help, R.string.mine_help_title, R.string.mine_help_brief);
        m_aboutAV.init(R.mipmap.btn_menu_about, R.string.mine_about_title, R.string.mine_about_brief);
        m_reportAV.init(R.mipmap.btn_menu_report, R.string.mine_report_title, R.string.mine_report_brief);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every return to the screen, so profile edits show up. An empty name or signature
        // falls back to the default title or brief, and with no stored user the row keeps its
        // onCreate labels.
        UserItem userItem = NMIDeaReference.instance().getUserItem();
        if(null != userItem)
        {
            m_userAV.init(TextUtils.isEmpty(userItem.userName) ? getString(R.string.mine_user_title) : userItem.userName, TextUtils.isEmpty(userItem.signature) ? getString(R.string.mine_user_brief) : userItem.signature);
        }
    }

    public void onActionViewClicked(View view)
    {
        // Read on each tap, so a login or logout made on another screen takes effect at once.
        String token = NMIDeaReference.instance().loginToken();

        Intent intent = new Intent();
        switch (view.getId())
        {
            case R.id.userTAV:
                intent.setClass(this, TextUtils.isEmpty(token) ? LoginActivity.class : ProfileActivity.class);
                break;
            case R.id.settingTAV:
                intent.setClass(this, TextUtils.isEmpty(token) ? LoginActivity.class : SettingActivity.class);
                break;
            case R.id.helpTAV:
                intent.setClass(this, HelpActivity.class );
                break;
            case R.id.aboutTAV:
                intent.setClass(this, AboutActivity.class );
                break;
            // Returns early because report starts its own intent and needs no class set here.
            case R.id.reportTAV:
                report();
                return;
        }

       startActivity(intent);
    }

    /**
     * Opens a mail app through a mailto URI, with a subject and a body holding the device name and
     * Android release. If no app can handle the intent, a toast is shown instead of letting the
     * exception end the activity.
     */
    private void report()
    {
        try
        {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType("message/rfc822");
            String subject = "灵朦 反馈";

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            String myDevice = DeviceUtil.getDeviceName();
            String sysVersion = Build.VERSION.RELEASE;

            String report = String.format("设备名称: %s\n系统版本: %s",myDevice, sysVersion);
            emailIntent.putExtra(Intent.EXTRA_TEXT,report);

            Uri data=Uri.parse("mailto:support@app.example");
            emailIntent.setData(data);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(emailIntent);

        }
        catch(ActivityNotFoundException ex)
        {
            Toast.makeText(MineActivity.this, R.string.cannot_find_activity, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.leftIV:
                finish();
                break;
        }
    }
}
