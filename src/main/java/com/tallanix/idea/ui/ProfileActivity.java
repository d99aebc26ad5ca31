/*
 * Lets the signed-in user edit nickname, signature and avatar. The cached UserItem is loaded in
 * onCreate and edited in place. Picking a photo runs through the PhotoAbilityActivity base; its
 * loadFromPath hook fetches an upload token and then uploads the image, which changes only the
 * in-memory avatar URL. Nothing reaches the server until Save posts the whole item, and the item
 * is written back to the cache only when that request succeeds.
 */
package com.tallanix.idea.ui;

import android.os.Build;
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

import com.bumptech.glide.Glide;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.tallanix.idea.R;
import com.tallanix.idea.bean.UserItem;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.model.UserModel;
import com.tallanix.idea.utils.BitmapUtils;
import com.tallanix.idea.utils.reference.NMIDeaReference;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

public class ProfileActivity extends PhotoAbilityActivity {

    @BindView(R.id.profileAvatarIV)
    CircleImageView m_avatarIV;
    @BindView(R.id.profileNickNameET)
    EditText m_nickNameET;
    @BindView(R.id.profileSignET)
    EditText m_signET;

    /**
     * Shared, mutable user copy; both the avatar upload and Save write into it, so a new avatar
     * goes out with the next save.
     */
    private UserItem mUserItem;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ButterKnife.bind(this);

        // Assumes a user item is already cached; its fields fill the form.
        mUserItem = NMIDeaReference.instance().getUserItem();
        m_nickNameET.setText(mUserItem.userName);
        m_signET.setText(mUserItem.signature);

        Glide.with(this).load(mUserItem.avatar).override(200, 200).centerCrop()
                .error(R.mipmap.default_avatar).into(m_avatarIV);
    }

    public void onProfileBackClicked(View v) {
        finish();
    }

    public void onAvatarClicked(View v) {
        selectPhoto();
    }

    @Override
    protected void choosePhoto() {
        // Below API 23 storage access needs no runtime request, so the picker opens directly;
        // otherwise it opens only when startStoragePermission returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || startStoragePermission())
            super.choosePhoto();
    }

    public void onSaveClicked(View v) {
        String nickName = m_nickNameET.getText().toString();
        if (TextUtils.isEmpty(nickName)) {
            Toast.makeText(this, "请填写昵称", Toast.LENGTH_SHORT).show();
            return;
        }
        mUserItem.userName = nickName;

        String sign = m_signET.getText().toString();
        if (TextUtils.isEmpty(sign))
            sign = "";
        mUserItem.signature = sign;

        // A null avatar becomes an empty string so the request body carries a string for it.
        if (TextUtils.isEmpty(mUserItem.avatar))
            mUserItem.avatar = "";

        showLoading();
        final String body = generateProfileRequestBody(mUserItem);
        // The edits are already in mUserItem, but they are cached only on success; on failure only
        // the loading indicator is hidden.
        UserModel.updateUserInfo(this, new Handler() {
            public void handleMessage(Message msg) {
                hideLoading();
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    NMIDeaReference.instance().saveUserItem(mUserItem);
                    Toast.makeText(ProfileActivity.this, R.string.profile_update_success, Toast.LENGTH_SHORT).show();
                }
            }
        }, body);
    }

    /**
     * Avatar change runs in two steps: fetch an upload token, then upload. The loading indicator
     * is hidden in the upload callback, or here when no token comes.
     */
    @Override
    protected void loadFromPath(final String imagePath) {
        showLoading();
        UserModel.fetchQiNiuToken(this, new Handler() {
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    String token = (String) msg.obj;
                    uploadImage(imagePath, token);
                } else {
                    hideLoading();
                }
            }
        });
    }

    private void uploadImage(String imagePath, String token) {
        // The upload key is the last path segment, e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg"; with
        // no slash, lastIndexOf returns -1 and the whole path is used.
        int index = imagePath.lastIndexOf("/");
        String fileName = imagePath.substring(index + 1, imagePath.length());

        byte[] data = BitmapUtils.getImageBytes(imagePath, 16, 8, 4);

        UploadManager manager = new UploadManager();
        manager.put(data, fileName, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                hideLoading();
                // On success the avatar URL is built from a fixed prefix plus the returned key and
                // shown at once; a failed upload leaves the old avatar. Either way the indicator
                // is hidden first.
                if (info.isOK()) {
                    mUserItem.avatar = "http://avatars.example/" + key;
                    Glide.with(ProfileActivity.this).load(mUserItem.avatar).override(200, 200).centerCrop().into(m_avatarIV);
                }
            }
        }, null);
    }

    /**
     * The three social fields are always sent as empty strings from this screen.
     */
    private String generateProfileRequestBody(UserItem item) {
        // values are quoted and escaped so user input cannot break the JSON
        return String.format("{\"phone\":%s," +
                "    \"user_name\":%s," +
                "    \"signature\":%s," +
                "    \"avatar\":%s," +
                "    \"social_open_id\":\"\"," +
                "    \"social_name\":\"\"," +
                "    \"social_avatar\":\"\"}",
                JSONObject.quote(item.phone), JSONObject.quote(item.userName),
                JSONObject.quote(item.signature), JSONObject.quote(item.avatar));
    }

}
