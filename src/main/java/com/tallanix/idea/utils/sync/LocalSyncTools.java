/*
 * A singleton that syncs the user's docs between the local databases and the server, each step
 * driven by the answer to the one before it. A full sync first copies the default database into
 * the current user's database and picks the docs to upload. It then fetches remote docs, pulls
 * cards for each id in pulledItems, uploads pending images, and finally sends one batch upload.
 * The flag mIsSyncing allows one run at a time. Each run path clears the flag before reporting to
 * OnSyncListener. pulledItems, pushedItems, conflictItems and the counters are shared by all these
 * callbacks, while the single-card helpers report through OnDataSendListener.
 */
package com.tallanix.idea.utils.sync;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tallanix.idea.bean.ConflictItem;
import com.tallanix.idea.bean.IDeaStatus;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.bean.SingleProjectItem;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.database.IDBResult;
import com.tallanix.idea.database.IDeaSingleDBController;
import com.tallanix.idea.model.DataModel;
import com.tallanix.idea.model.UserModel;

import java.util.ArrayList;
import java.util.List;

public class LocalSyncTools {

    /**
     * Told how a run started by startSync, startCurrentPageSync or startCurrentMeetingSync ended;
     * mIsSyncing is already false when either method is called, so the listener may start a new
     * run.
     */
    public interface OnSyncListener {
        void onSyncSuccess();
        void onSyncFailed();
    };

    /**
     * Used by the direct and batch helpers: true after a request succeeds (for a batch, once after
     * every item has succeeded), false for a failed answer.
     */
    public interface OnDataSendListener {
        void onDataSend(boolean success);
    }

    /**
     * Read from msg.obj of the page and meeting fetch answers; CONFLICT together with a non-empty
     * conflictItems ends the run without uploading.
     */
    public enum ProjectSyncStatus {
        NEED_UPLOAD,
        CONFLICT
    }

    /**
     * Must be an Activity, because startSync casts it to post work to the UI thread; the singleton
     * keeps the context of the first getInstance call.
     */
    private Context context;
    private static LocalSyncTools sInstance = null;
    private OnSyncListener mListener;
    /**
     * Pull answers still awaited; zero means all arrived or the run was aborted.
     */
    private int mPullCount = 0;
    /**
     * Image uploads of the current run still pending, counting both successes and failures.
     */
    private int imageCount = 0;
    private boolean mIsSyncing = false;
    /**
     * Ids handed to the fetch; insertCards sends one pull request for each id.
     */
    ArrayList<Long> pulledItems = new ArrayList<>();
    /**
     * Docs whose local changes are uploaded; updateAllPushedVersion bumps their versions, and
     * uploadDocs empties the list when nothing was sent.
     */
    List<SingleProjectItem> pushedItems = new ArrayList<>();
    ArrayList<ConflictItem> conflictItems = new ArrayList<>();

    private LocalSyncTools(Context context) {
        this.context = context;
    };

    /**
     * Lazily created; later calls return the same instance and ignore their context argument.
     */
    public static LocalSyncTools getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalSyncTools(context);
        }
        return sInstance;
    }

    public void setSyncListener(OnSyncListener listener) {
        this.mListener = listener;
    }

    /**
     * 开始同步数据
     */
    public boolean startSync() {
        // Returns without touching any state so the running sync keeps its lists.
        if (mIsSyncing) {
            return false;
        }

        // pushedItems is not cleared here because the copy callback replaces it with a fresh query
        // result.
        pulledItems.clear();
        conflictItems.clear();
        mIsSyncing = true;

        final IDeaSingleDBController defaultController = IDeaSingleDBController.instanceDefault(context);
        final IDeaSingleDBController currentUserController = IDeaSingleDBController.instance(context, Constants.DB_NAME);
        currentUserController.db_createRecordSingleProjectIfNotExist();

        // 从默认数据库拷贝要同步的数据
        defaultController.db_copySingleProjectItems(new IDBResult.Callback<Boolean>() {
            @Override
            public void onResultCallback(Boolean success) {
                // 拷贝完成后清空默认数据库; a failed copy keeps it
                if (success) {
                    defaultController.db_clearAllDatas();
                }

                // Runs whether or not the copy succeeded; the result replaces pushedItems, which
                // pushedDocs reads once the remote fetch is done.
                pushedItems = currentUserController.db_getSyncSingleProjects("status = 3 and project_id != -1 and project_update_id is NULL");

                // 开始同步
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startSync(currentUserController);
                    }
                });
            }
        }, currentUserController);

        // True only means a run started; its outcome arrives through mListener.
        return true;
    }

    /**
     * 同步当前文档数据
     */
    public boolean startCurrentPageSync(final SingleProjectItem currentProjectItem) {
        if (mIsSyncing) {
            return false;
        }

        // Only currentProjectItem is pushed on this path, so leftovers from an earlier run are
        // dropped; pulledItems is neither used nor cleared.
        pushedItems.clear();
        conflictItems.clear();
        mIsSyncing = true;

        DataModel.fetchDocs(context, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    ProjectSyncStatus status = (ProjectSyncStatus) msg.obj;
                    // Example: CONFLICT with no recorded conflict still uploads the doc, while
                    // CONFLICT with two recorded items reports success without uploading and
                    // leaves both items for conflictItems().
                    if (status != ProjectSyncStatus.CONFLICT || conflictItems.isEmpty()) {
                        pushedItems.add(currentProjectItem);
                        IDeaSingleDBController controller = IDeaSingleDBController.instance(context, Constants.DB_NAME);
                        // 开始上传本地修改，没有修改则按同步成功处理
                        if (!pushedDocs(controller)) {
                            mIsSyncing = false;
                            // mListener must be set with setSyncListener before any run is
                            // started.
                            mListener.onSyncSuccess();
                        }
                    } else {
                        mIsSyncing = false;
                        mListener.onSyncSuccess();
                    }
                } else {
                    mIsSyncing = false;
                    mListener.onSyncFailed();
                }
            }
        }, currentProjectItem, conflictItems);

        return true;
    }

    /**
     * 同步当前会议笔记数据
     */
    public boolean startCurrentMeetingSync(String meetingId, final SingleProjectItem currentProjectItem) {
        if (mIsSyncing) {
            return false;
        }

        pushedItems.clear();
        conflictItems.clear();
        mIsSyncing = true;

        // Same flow as startCurrentPageSync, with the fetch scoped to meetingId.
        DataModel.fetchMeetingDoc(context, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    ProjectSyncStatus status = (ProjectSyncStatus) msg.obj;
                    if (status != ProjectSyncStatus.CONFLICT || conflictItems.isEmpty()) {
                        pushedItems.add(currentProjectItem);
                        IDeaSingleDBController controller = IDeaSingleDBController.instance(context, Constants.DB_NAME);
                        // 开始上传本地修改，没有修改则按同步成功处理
                        if (!pushedDocs(controller)) {
                            mIsSyncing = false;
                            mListener.onSyncSuccess();
                        }
                    } else {
                        mIsSyncing = false;
                        mListener.onSyncSuccess();
                    }
                } else {
                    mIsSyncing = false;
                    mListener.onSyncFailed();
                }
            }
        }, meetingId, currentProjectItem, conflictItems);

        return true;
    }

    /**
     * Returns the live list, not a copy; the next run that starts clears it.
     */
    public ArrayList<ConflictItem> conflictItems() {
        return this.conflictItems;
    }

    /**
     * 开始同步相应的云端数据
     */
    private void startSync(final IDeaSingleDBController controller) {
        // The fetch is given the three shared lists; once it answers, pulledItems decides whether
        // cards are pulled first and pushedItems whether anything is uploaded.
        DataModel.fetchDocs(context, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    // 插入服务器数据
                    if (!insertCards(controller)) {
                        // 开始上传本地修改，没有修改则按同步成功处理
                        if (!pushedDocs(controller)) {
                            mIsSyncing = false;
                            mListener.onSyncSuccess();
                        }
                    }
                } else {
                    mIsSyncing = false;
                    mListener.onSyncFailed();
                }
            }
        }, controller, pulledItems, pushedItems, conflictItems);
    }

    /**
     * 插入所有需要插入的数据
     */
    private boolean insertCards(final IDeaSingleDBController controller) {
        // False tells the caller to move on to the upload itself.
        if (pulledItems.isEmpty()) {
            return false;
        }

        // Example: three ids set the count to 3, and the third successful answer brings it to 0
        // and starts the upload.
        mPullCount = pulledItems.size();

        // All pull requests are sent at once, and their answers may arrive in any order.
        for (final long id : pulledItems) {
            DataModel.insertCards(context, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        mPullCount --;
                        if (mPullCount == 0) {
                            // 开始上传本地修改，没有修改则按同步成功处理
                            if (!pushedDocs(controller)) {
                                mIsSyncing = false;
                                mListener.onSyncSuccess();
                            }
                        }
                    } else if (mPullCount > 0) {
                        // The first failure ends the run; later answers of this run are dropped.
                        mPullCount = 0;
                        mIsSyncing = false;
                        mListener.onSyncFailed();
                    }
                }
            }, id, controller);
        }

        return true;
    }

    /**
     * 批量插入docs
     */
    private int replaceCount = 0;
    /**
     * Sends one request per conflict item and counts down replaceCount, the same counter
     * replaceDocs uses. An empty list sends nothing and never calls the listener.
     */
    public void insertDocs(final IDeaSingleDBController controller, ArrayList<ConflictItem> items, final OnDataSendListener listener) {
        replaceCount = items.size();
        for (final ConflictItem item : items) {
            DataModel.insertDocs(context, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        replaceCount --;
                        if (replaceCount == 0) {
                            listener.onDataSend(true);
                        }
                    } else {
                        listener.onDataSend(false);
                    }
                }
            }, item, controller);
        }
    }

    /**
     * 上传本地修改的docs
     */
    private boolean pushedDocs(final IDeaSingleDBController controller) {
        // False means nothing was started and the caller must end the run.
        if (pushedItems.isEmpty()) {
            return false;
        }
        // 先上传图片，再上传docs
        return uploadImagesAndDocs(controller);
    }

    /**
     * 上传图片和收集到的docs
     */
    private boolean uploadImagesAndDocs(final IDeaSingleDBController controller) {
        // Images go first because a successful upload turns the idea into a remote image and
        // db_updateIdea stores that, so the doc body built later carries the remote content.
        final List<IdeaItem> items = getNeedSyncImages(controller);
        if (items == null || items.isEmpty()) {
            return uploadDocs(controller);
        }

        // 上传本地图片到七牛
        imageCount = items.size();
        // One Qiniu token is fetched and used for every image of the batch.
        UserModel.fetchQiNiuToken(context, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    String token = (String) msg.obj;
                    // A one-element array, so the anonymous listeners can set a flag shared by the
                    // whole batch.
                    final boolean[] failed = {false};

                    for (IdeaItem item : items) {
                        QNImageUploader.uploadImage(item, token, new QNImageUploader.ImageUploadListener() {
                            @Override
                            public void onImageUploaded(boolean success) {
                                if (success) {
                                    controller.db_updateIdea(item);
                                } else {
                                    failed[0] = true;
                                }
                                // Decremented on both outcomes so the step always completes.
                                // Example: with two images and one failure, the flag is set when
                                // the count reaches zero, and the run fails without uploading
                                // docs.
                                imageCount --;
                                if (imageCount == 0) {
                                    // 图片上传完再上传对应docs; an image left local fails the run
                                    if (failed[0] || !uploadDocs(controller)) {
                                        mIsSyncing = false;
                                        mListener.onSyncFailed();
                                    }
                                }
                            }
                        });
                    }
                } else {
                    mIsSyncing = false;
                    mListener.onSyncFailed();
                }

            }
        });

        // True: the run continues asynchronously and is finished by the upload callbacks.
        return true;
    }

    /**
     * 上传docs
     */
    private boolean uploadDocs(final IDeaSingleDBController controller) {
        boolean start = false;
        List<IdeaItem> items = getNeedSyncDatas(controller);
        // Starts as true when any idea of the pushed docs is still unsynced.
        boolean changed = items != null && !items.isEmpty();
        // A doc renamed or deleted here, or that only lost cards, is changed with no card to send.
        for (SingleProjectItem item : pushedItems) {
            changed |= item.status == IDeaStatus.DELETE || item.status == IDeaStatus.MODIFY;
        }
        if (changed) {
            // An empty body sends nothing, and the run is then handled like one with no changes.
            String requestBody = RequestBodyHelper.generateUploadRequestBody(pushedItems, controller);
            if (!TextUtils.isEmpty(requestBody)) {
                DataModel.uploadDocs(context, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        mIsSyncing = false;
                        if (msg.arg1 == MobileWebApi.SUCCESS) {
                            mListener.onSyncSuccess();
                        } else {
                            mListener.onSyncFailed();
                        }
                    }
                }, requestBody);

                // Set only once a request is actually in flight; its answer finishes the run.
                start = true;
            }
        }
        // Nothing sent: no version of the pushed docs may move.
        if (!start) {
            pushedItems.clear();
        }

        // False tells every caller to end the run as a success.
        return start;
    }

    /**
     * 直接上传docs
     */
    public void uploadRecordIDea(final IdeaItem item, final OnDataSendListener listener) {
        final IDeaSingleDBController controller = IDeaSingleDBController.instance(context, Constants.DB_NAME);
        // The project is looked up by the idea's local project id; when none is found, nothing is
        // sent and the listener is never called.
        final SingleProjectItem projectItem = controller.db_getSingleProject(item.localProjectId);
        if (projectItem == null) {
            return;
        }

        if (item.type == IdeaItem.IdeaType.TEXT) {
            // The body carries the next version. Example: version 7 sends 8, and after success 8
            // is stored with id -1, the same id deleteRecordIDeas reads.
            String requestBody = RequestBodyHelper.generateAddRequestBody(projectItem.version + 1, item);
            DataModel.uploadDocs(context, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        controller.db_updateSingleProject(-1, projectItem.version + 1);
                        // Only the in-memory status changes here.
                        item.status = IDeaStatus.NO_CHANGE;
                        listener.onDataSend(true);
                    } else {
                        listener.onDataSend(false);
                    }
                }
            }, requestBody);
        } else if (item.type == IdeaItem.IdeaType.LOCAL_IMAGE){
            UserModel.fetchQiNiuToken(context, new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    if (msg.arg1 == MobileWebApi.SUCCESS) {

                        // 上传图片
                        String token = (String) msg.obj;
                        QNImageUploader.uploadImage(item, token, new QNImageUploader.ImageUploadListener() {
                            @Override
                            public void onImageUploaded(boolean success) {

                                if (success) {
                                    // 上传对应的docs
                                    String requestBody = RequestBodyHelper.generateAddRequestBody(projectItem.version + 1, item);
                                    DataModel.uploadDocs(context, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            if (msg.arg1 == MobileWebApi.SUCCESS) {
                                                controller.db_updateSingleProject(-1, projectItem.version + 1);
                                                item.status = IDeaStatus.NO_CHANGE;
                                                listener.onDataSend(true);
                                            } else {
                                                listener.onDataSend(false);
                                            }
                                        }
                                    }, requestBody);
                                } else {
                                    listener.onDataSend(false);
                                }
                            }
                        });
                    } else {
                        listener.onDataSend(false);
                    }
                }
            });
        }
    }

    /**
     * 上传删除docs
     */
    public void deleteRecordIDea(final IdeaItem item, final OnDataSendListener listener) {
        final IDeaSingleDBController controller = IDeaSingleDBController.instance(context, Constants.DB_NAME);
        final SingleProjectItem projectItem = controller.db_getSingleProject(item.localProjectId);
        // Without a matching project nothing is sent and the listener is not called.
        if (projectItem != null) {
            String requestBody = RequestBodyHelper.generateDeleteRequestBody(projectItem.version + 1, item);
            DataModel.uploadDocs(context, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        controller.db_updateSingleProject(-1, projectItem.version + 1);
                        listener.onDataSend(true);
                    } else {
                        listener.onDataSend(false);
                    }
                }
            }, requestBody);
        }
    }

    /**
     * 上传删除docs
     */
    public void deleteRecordIDeas(final String cards, final OnDataSendListener listener) {
        final IDeaSingleDBController controller = IDeaSingleDBController.instance(context, Constants.DB_NAME);
        // Reads the project stored with id -1, the id the direct upload and delete helpers write
        // versions to.
        final SingleProjectItem projectItem = controller.db_getSingleProject(-1);
        if (projectItem != null) {
            String requestBody = RequestBodyHelper.generateDeleteRequestBody(projectItem.version + 1, cards);
            DataModel.uploadDocs(context, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        controller.db_updateSingleProject(-1, projectItem.version + 1);
                        listener.onDataSend(true);
                    } else {
                        listener.onDataSend(false);
                    }
                }
            }, requestBody);
        }
    }

    /**
     * 上传删除某个文档
     */
    public void deleteSingleDoc(final SingleProjectItem item, final OnDataSendListener listener) {
        if (item != null) {
            // %d needs an integral projectId; example: 42 gives {"article_id":"42"}.
            String requestBody = String.format("{\"article_id\":\"%d\"}", item.projectId);
            DataModel.deleteDocs(context, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        listener.onDataSend(true);
                    } else {
                        listener.onDataSend(false);
                    }
                }
            }, requestBody);
        }
    }

    /**
     * 更新已经push到服务器上的版本号
     */
    public void updateAllPushedVersion(final IDeaSingleDBController controller) {
        // Deleted docs keep their version and status; example: a modified doc at version 4 becomes
        // version 5, NO_CHANGE, and is stored under its projectId.
        for (SingleProjectItem item: pushedItems) {
            if (item.status != IDeaStatus.DELETE) {
                item.status = IDeaStatus.NO_CHANGE;
                item.version++;
                controller.db_updateSingleProject(item.projectId, item.version);
            }
        }
    }

    /**
     * 批量替换docs
     */
    public void replaceDocs(final IDeaSingleDBController controller, ArrayList<ConflictItem> items, final OnDataSendListener listener) {
        // Shares replaceCount with insertDocs, so only one of these batches can be counted at a
        // time; an empty list never calls the listener.
        replaceCount = items.size();
        for (final ConflictItem item : items) {
            String requestBody = RequestBodyHelper.generateReplaceRequestBody(item, controller);
            DataModel.replaceDoc(context, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        replaceCount --;
                        if (replaceCount == 0) {
                            listener.onDataSend(true);
                        }
                    } else {
                        listener.onDataSend(false);
                    }
                }
            }, requestBody, item, controller);
        }
    }

    /**
     * 获取未同步的图片
     */
    private List<IdeaItem> getNeedSyncImages(final IDeaSingleDBController controller)
    {
        // Ideas of the non-deleted pushed docs whose images are still local.
        return controller.db_getSyncUnUploadImageIdeas(pushedProjectsSelection());
    }

    /**
     * 获取还未同步到云端的新建或者修改的Idea
     */
    private List<IdeaItem> getNeedSyncDatas(final IDeaSingleDBController controller) {
        // Ideas of the non-deleted pushed docs that were created or changed and not yet uploaded.
        return controller.db_getSyncUnUploadIdeas(pushedProjectsSelection());
    }

    /**
     * The pushed docs that are not deleted, as a selection on local_project_id.
     */
    private String pushedProjectsSelection() {
        // Example: docs 10, 11 (DELETE) and 12 give "local_project_id in ( 10, 12)"; if every
        // pushed doc is deleted, the list is empty.
        StringBuilder builder = new StringBuilder();
        builder.append("local_project_id in ( ");
        int i = 0;
        for (SingleProjectItem item: pushedItems) {
            // 跳过状态为1的文档
            if (item.status != IDeaStatus.DELETE) {
                // i counts the ids already written, so the separator goes before every id but the
                // first.
                if (i++ != 0) {
                    builder.append(", ");
                }
                builder.append(item.projectId);
            }
        }
        builder.append(")");

        return builder.toString();
    }
}
