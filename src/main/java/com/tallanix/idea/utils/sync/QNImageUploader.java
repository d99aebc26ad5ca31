/*
 * Uploads a local image idea to Qiniu, naming it by the last segment of its path. On success it
 * rewrites the item in memory as a remote image whose content is a URL built from the returned
 * key. Saving that change is left to the caller.
 */
package com.tallanix.idea.utils.sync;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.utils.BitmapUtils;

import org.json.JSONObject;

public class QNImageUploader {

    public interface ImageUploadListener {
        void onImageUploaded(boolean success);
    }

    /**
     * 上传本地图片
     * @param item
     */
    public static void uploadImage(final IdeaItem item, String token, final ImageUploadListener listener) {
        // Example: "/a/b/c.jpg" gives key "c.jpg"; a path without '/' gives lastIndex -1, and the
        // whole path becomes the key.
        int lastIndex = item.content.lastIndexOf("/");
        final String key = item.content.substring(lastIndex + 1, item.content.length());
        byte[] datas = BitmapUtils.getImageBytes(item.content, 4, 2, 1);

        UploadManager uploadManager = new UploadManager();
        // Upload options are passed as null; the result arrives only through the completion
        // handler.
        uploadManager.put(datas, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                if (info.isOK()) {
                    // 更新本地对应的数据,type，content
                    item.type = IdeaItem.IdeaType.REMOTE_IMAGE;
                    // Built from the key the completion reports, not from the local one.
                    item.content = "http://images.example/" + key;
                    listener.onImageUploaded(true);
                } else {
                    listener.onImageUploaded(false);
                }
            }
        }, null);
    }
}
