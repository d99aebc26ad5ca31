/*
 * Shows a meeting's id, name and password and a grid of its participants, and lets the user share
 * or copy the join details. onCreate reads the id, short id, name and password from the intent; if
 * the password is missing, it falls back to the value saved in NMIDeaReference under the meeting
 * id. It fills the text views, then loads participants with MeetingModel.fetchDetail and, on
 * success, shows them through a UserGridAdapter. The top bar's right icon opens a popup menu. Its
 * invite item sends the details through an ACTION_SEND intent, and any other item copies them to
 * the clipboard.
 */
package com.tallanix.idea.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.tallanix.idea.R;
import com.tallanix.idea.bean.MeetingUserItem;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.model.MeetingModel;
import com.tallanix.idea.utils.reference.NMIDeaReference;
import com.tallanix.idea.widgets.IDeaMainTopView;
import com.tallanix.idea.widgets.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class MeetingDetailActivity extends IDeaCommonActivity {

    @BindView(R.id.ideaTopbar)
    IDeaMainTopView m_topView;

    @BindView(R.id.gridView)
    MyGridView m_gridView;

    @BindView(R.id.idTV)
    TextView m_idTV;
    @BindView(R.id.passwordTV)
    TextView m_passwordTV;
    @BindView(R.id.nameTV)
    TextView m_nameTV;

    /**
     * Anchored to the top bar's right view and built in onCreate, before any click can reach the
     * listener that shows it.
     */
    private PopupMenu m_menu;
    private String mMeetingId;
    private String mMeetingShort;
    private String mMeetingName;
    private String mMeetingPwd;
    private UserGridAdapter mAdapter;
    private ClipboardManager mClipManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_detail);

        ButterKnife.bind(this);
        mClipManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        mMeetingId = getIntent().getStringExtra(Constants.MEETING_ID_EXTRA);
        mMeetingShort = getIntent().getStringExtra(Constants.MEETING_SHORT_EXTRA);
        mMeetingName = getIntent().getStringExtra(Constants.MEETING_NAME_EXTRA);
        mMeetingPwd = getIntent().getStringExtra(Constants.MEETING_PASSWORD_EXTRA);

        // An empty or absent extra is replaced by the password saved under this meeting id when
        // the meeting was created.
        if(TextUtils.isEmpty(mMeetingPwd)){
            mMeetingPwd=NMIDeaReference.instance().getValueByKey(mMeetingId);
        }

        m_topView.init(R.mipmap.btn_back, R.mipmap.icon_meeting_add, R.string.title_meeting_detail);
        m_topView.setClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.leftIV:
                        finish();
                        break;
                    case R.id.rightIV:
                        m_menu.show();
                        break;
                }
            }
        });

        m_menu = new PopupMenu(this, m_topView.getRightView());
        m_menu.inflate(R.menu.meeting_share);
        m_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The short id is preferred when it is non-empty; for example, with an empty short
                // id the full meeting id goes into the text. The text is rebuilt on each click
                // from the current fields.
                String info = String.format("会议ID: %s -- 会议密码: %s",
                        TextUtils.isEmpty(mMeetingShort) ? mMeetingId : mMeetingShort, mMeetingPwd);
                if (item.getItemId() == R.id.menu_invite_friend) {
                    shareInfo(info);
                }
                else {
                    clipData(info);
                }
                // Returning false reports the click as not consumed by this listener.
                return false;
            }
        });

        // Uses the same short-id-first choice as the share text, so the screen and the shared
        // details show the same id.
        m_idTV.setText(TextUtils.isEmpty(mMeetingShort) ? mMeetingId : mMeetingShort);
        m_nameTV.setText(mMeetingName);
        m_passwordTV.setText(mMeetingPwd);

        showLoading();
        MeetingModel.fetchDetail(this, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                hideLoading();
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    // On failure no adapter is set, so the grid stays empty.
                    ArrayList<MeetingUserItem> items = (ArrayList<MeetingUserItem>) msg.obj;
                    mAdapter = new UserGridAdapter(MeetingDetailActivity.this, items);
                    m_gridView.setAdapter(mAdapter);
                }
            }
        }, mMeetingId);
    }

    /**
     * Hands the details as plain text to whichever app the user picks for ACTION_SEND.
     */
    private void shareInfo(final String info) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, info);
        startActivity(intent);
    }

    /**
     * Replaces the clipboard's primary clip with the details under the label "text", then confirms
     * with a short toast.
     */
    private void clipData(final String info) {
        ClipData data = ClipData.newPlainText("text", info);
        mClipManager.setPrimaryClip(data);

        Toast.makeText(getApplicationContext(), "信息复制完毕", Toast.LENGTH_SHORT).show();
    }

    public void onNameClicked(View v) {
    }

    public void onIntroClicked(View v) {
    }

    /**
     * Grid adapter over the participant list. It inflates layout_meeting_user rows and reuses them
     * through a ViewHolder kept in each row's tag.
     */
    private class UserGridAdapter extends ArrayAdapter<MeetingUserItem> {
        public UserGridAdapter(Context context, List<MeetingUserItem> objects) {
            super(context, R.layout.layout_meeting_user, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MeetingUserItem item = getItem(position);

            ViewHolder holder;
            // A row is inflated only when no recycled view is supplied; otherwise the cached
            // holder avoids repeating findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_meeting_user, parent, false);
                holder.avatarIV = (ImageView) convertView.findViewById(R.id.avatarIV);
                holder.nameTV = (TextView) convertView.findViewById(R.id.nameTV);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Loads the avatar at 50x50 with center crop, and shows the default avatar if loading
            // fails. It runs on every bind, so a reused row gets the new user's picture.
            Glide.with(MeetingDetailActivity.this)
                    .load(item.user_avatar)
                    .error(R.mipmap.default_avatar)
                    .override(50, 50)
                    .centerCrop()
                    .into(holder.avatarIV);

            holder.nameTV.setText(item.user_conf_name);

            return convertView;
        }

        /**
         * Caches the avatar and name views of one grid row.
         */
        private class ViewHolder {
            ImageView avatarIV;
            TextView nameTV;
        }
    }
}
