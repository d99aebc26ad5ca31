/*
 * A base activity that tracks connectivity, offers a sync when the network comes back, and shows a
 * shared loading dialog around sync work. A broadcast receiver is registered in onResume and
 * unregistered in onPause. It flips mIsNetworkConnected and calls networkConnected or
 * networkDisconnected only when the state actually changes. LocalSyncTools reports back through
 * onSyncSuccess and onSyncFailed. Conflicts are settled by asking whether to keep the cloud or the
 * local copies, and subclasses learn the outcome through onSyncFinished. The class also provides
 * keyboard helpers and toasts for permission results.
 */
package com.tallanix.idea.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.ConflictItem;
import com.tallanix.idea.bean.SingleProjectItem;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.database.IDeaSingleDBController;
import com.tallanix.idea.utils.reference.NMIDeaReference;
import com.tallanix.idea.utils.sync.LocalSyncTools;

import java.util.ArrayList;

/**
 * 需要网络请求的父类
 */

public class IDeaCommonActivity extends AppCompatActivity implements LocalSyncTools.OnSyncListener {
    /**
     * Created in onCreate and set to null in onDestroy, so showLoading must only be called between
     * those two callbacks. hideLoading checks for null first.
     */
    private ProgressDialog mDialog;
    /**
     * Seeded in onCreate from the active network, then updated by the receiver so that only
     * changes in state trigger a callback.
     */
    protected boolean mIsNetworkConnected = false;
    protected LocalSyncTools mSyncTool;

    /**
     * Compares the current active network with the last known state. When a network is present and
     * the flag is already true, nothing is called, so repeated broadcasts without a change do not
     * prompt again.
     */
    protected BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo != null) {
                if (!mIsNetworkConnected) {
                    mIsNetworkConnected = true;
                    networkConnected();
                }
            } else if (mIsNetworkConnected) {
                mIsNetworkConnected = false;
                networkDisconnected();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSyncTool = LocalSyncTools.getInstance(this);
        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage("Loading....");
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // The flag is set before the receiver is registered. A broadcast that arrives on
        // registration therefore calls networkConnected only if the state differs from this
        // reading.
        mIsNetworkConnected = netInfo != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume, so this activity receives sync callbacks after it returns to
        // the front.
        mSyncTool.setSyncListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registerReceiver call in onResume, so the receiver is only registered while
        // the activity is in the foreground.
        unregisterReceiver(mNetworkStateReceiver);
    }

    /**
     * Subclasses may override this. The default asks before syncing. Its cancel button turns auto
     * sync off, so needSync returns false and later reconnects stop prompting.
     */
    protected void networkConnected() {
        if (needSync()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_sync)
                    .setMessage(NMIDeaReference.instance().isAutoSyncOpen() ? R.string.message_sync_auto
                            : R.string.message_sync)
                    .setCancelable(false)
                    .setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startSync();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    NMIDeaReference.instance().setAutoSync(false);
                }
            }).show();
        }
    }

    protected void networkDisconnected() {
    }

    protected void onAutoSyncCanceled() {

    }

    protected void showLoading() {
        mDialog.show();
    }

    protected void hideLoading() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDialog.dismiss();
        mDialog = null;
    }

    /**
     * The loading dialog appears only when the tool reports that a sync actually started. The two
     * scoped variants below follow the same rule.
     */
    protected void startSync() {
        if (mSyncTool.startSync()) {
            showLoading();
        }
    }

    protected void startCurrentPageSync(SingleProjectItem projectItem) {
        if (mSyncTool.startCurrentPageSync(projectItem)) {
            showLoading();
        }
    }

    protected void startCurrentMeetingSync(String meetingId, SingleProjectItem projectItem) {
        if (mSyncTool.startCurrentMeetingSync(meetingId, projectItem)) {
            showLoading();
        }
    }

    protected boolean needSync() {
        // True only when the device is online, the current database name differs from the default
        // one, and auto sync is enabled.
        return mIsNetworkConnected && !Constants.DB_NAME.equals(Constants.DB_DEFAULT_NAME) && NMIDeaReference.instance().isAutoSyncOpen();
    }

    /**
     * Pushed versions are updated before any conflict is shown. With no conflicts the success
     * toast appears at once. Otherwise a non-cancelable dialog lets the user choose the cloud or
     * the local copies. onSyncFinished(true) runs right after that dialog opens, before the user
     * chooses, and the chosen path later calls onSyncFinished(false).
     */
    @Override
    public void onSyncSuccess() {
        hideLoading();
        final ArrayList<ConflictItem> conflictItems = mSyncTool.conflictItems();
        mSyncTool.updateAllPushedVersion(IDeaSingleDBController.instance(this, Constants.DB_NAME));
        if (conflictItems.isEmpty()) {
            Toast.makeText(IDeaCommonActivity.this, R.string.sync_success, Toast.LENGTH_SHORT).show();
            onSyncFinished(false);
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.title_sync_conflict)
                    .setMessage(getResources().getString(R.string.message_conflict, conflictItems.size()))
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_cloud, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            useServerDocs(conflictItems);
                        }
                    }).setNegativeButton(R.string.btn_local, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            useLocalDocs(conflictItems);
                        }
                    }).create();
            dialog.show();
            onSyncFinished(true);
        }
    }

    @Override
    public void onSyncFailed() {
        hideLoading();
        Toast.makeText(IDeaCommonActivity.this, R.string.sync_failed, Toast.LENGTH_SHORT).show();
    }

    public void onSyncFinished(boolean hasConflict) {

    }

    /**
     * Hands the conflict list to replaceDocs with the current database. Whatever the outcome, it
     * hides the dialog, reports success or failure in a toast and calls onSyncFinished(false).
     * useServerDocs below does the same through insertDocs.
     */
    private void useLocalDocs(ArrayList<ConflictItem> items) {
        showLoading();
        mSyncTool.replaceDocs(IDeaSingleDBController.instance(this, Constants.DB_NAME), items, new LocalSyncTools.OnDataSendListener() {
            @Override
            public void onDataSend(boolean success) {
                hideLoading();
                Toast.makeText(IDeaCommonActivity.this, success ? R.string.sync_success : R.string.sync_failed, Toast.LENGTH_SHORT).show();
                onSyncFinished(false);
            }
        });
    }

    private void useServerDocs(ArrayList<ConflictItem> items) {
        showLoading();
        mSyncTool.insertDocs(IDeaSingleDBController.instance(this, Constants.DB_NAME), items, new LocalSyncTools.OnDataSendListener() {
            @Override
            public void onDataSend(boolean success) {
                hideLoading();
                Toast.makeText(IDeaCommonActivity.this, success ? R.string.sync_success : R.string.sync_failed, Toast.LENGTH_SHORT).show();
                onSyncFinished(false);
            }
        });
    }

    /**
     * 显示键盘
     */
    protected void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is explicitly hidden.
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * 隐藏键盘
     */
    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view needs to be attached to a window for this to
        // close the keyboard.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is read, so for a request covering several permissions the toast
        // reflects the first one alone. An empty result array shows nothing.
        if (grantResults.length > 0) {
            boolean grantSuccess = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // 201: 录音权限, 200: 存储权限
            if (requestCode == 201) {
                Toast.makeText(this, grantSuccess ? R.string.permission_audio_granted : R.string.permission_audio_denied, Toast.LENGTH_SHORT).show();
            } else if (requestCode == 200) {
                Toast.makeText(this, grantSuccess ? R.string.permission_storage_granted : R.string.permission_storage_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
