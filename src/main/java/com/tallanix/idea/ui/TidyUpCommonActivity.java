/*
 * Shared exit, save and rename flow for the tidy-up editing screens. It works on a project item
 * and a single-project database controller, which subclasses must set before any of these paths
 * run. Exits check the card count and change status, then choose between deleting an empty
 * project, a plain exit confirmation or a save-and-exit prompt. The mNeedExit flag links the
 * dialogs to onSyncFinished: when set, a finished sync closes the screen; when clear, it only
 * shows a toast.
 */
package com.tallanix.idea.ui;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.IDeaStatus;
import com.tallanix.idea.bean.SingleProjectItem;
import com.tallanix.idea.database.IDeaSingleDBController;

public abstract class TidyUpCommonActivity extends VoiceAblilityActivity {

    protected boolean mNeedExit = false;
    /**
     * While false, back navigation calls updateCurrentLevel instead of offering to leave, and the
     * rename dialog is not shown.
     */
    protected boolean mCanExit = true;
    protected boolean mIsMeeting = false;

    protected SingleProjectItem mProjectItem;

    protected IDeaSingleDBController m_singleController;

    @Override
    public void onBackPressed() {
        exit();
    }

    protected abstract boolean hideInputView();

    protected abstract void updateCurrentLevel();

    /**
     * Nothing else happens when hideInputView() returns true, so the first back press only closes
     * an open input view. With 0 cards the delete dialog appears. With 3 cards and status
     * NO_CHANGE the plain exit dialog appears. With 3 changed cards and needSync() true the save
     * prompt appears.
     */
    protected void exit() {
        if (!hideInputView()) {
            if (mCanExit) {
                int count = m_singleController.db_queryIDeaItemCount(mProjectItem.projectId);
                if (count <= 0) {
                    popNoCardDeleteDialog();
                } else if (!needSync() || mProjectItem.status == IDeaStatus.NO_CHANGE) {
                    popExitDialog();
                } else {
                    popSaveDialog(mProjectItem);
                }
            } else {
                updateCurrentLevel();
            }
        }
    }

    /**
     * Unlike exit(), this never leaves the screen: an empty project only gets an informational
     * dialog, and an unchanged or no-sync project gets the saved toast.
     */
    protected void done() {
        int count = m_singleController.db_queryIDeaItemCount(mProjectItem.projectId);
        if (count <= 0) {
            popNoCardDialog();
        } else if (needSync() && mProjectItem.status != IDeaStatus.NO_CHANGE) {
            // Done stays on the screen, whatever an earlier sync on leaving left set.
            mNeedExit = false;
            startCurrentPageSync(mProjectItem);
        } else {
            Toast.makeText(TidyUpCommonActivity.this, "该文档已保存，可在【文档列表】中查看", Toast.LENGTH_SHORT).show();
        }
    }

    protected void popSaveDialog(final SingleProjectItem projectItem) {
        AlertDialog dialog = new AlertDialog.Builder(TidyUpCommonActivity.this).setTitle(R.string.title_exit)
                .setMessage(R.string.message_save)
                .setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before the sync starts, so onSyncFinished closes the
                        // activity once the sync reports no conflict; cancel leaves without
                        // saving.
                        mNeedExit = true;
                        startCurrentPageSync(projectItem);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();
        dialog.show();
    }

    protected void popExitDialog() {
        AlertDialog dialog = new AlertDialog.Builder(TidyUpCommonActivity.this).setTitle(R.string.title_exit)
                .setMessage(R.string.message_exit)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null).create();
        dialog.show();
    }

    protected void popNoCardDialog() {
        AlertDialog dialog = new AlertDialog.Builder(TidyUpCommonActivity.this).setTitle(R.string.title_save)
                .setMessage(R.string.title_save_nocard)
                .setPositiveButton(R.string.confirm, null).create();
        dialog.show();
    }

    protected void popNoCardDeleteDialog() {
        AlertDialog dialog = new AlertDialog.Builder(TidyUpCommonActivity.this).setTitle(R.string.title_exit)
                .setMessage(R.string.title_delete_nocard)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming removes the empty project from the database before closing;
                        // there is no negative button.
                        m_singleController.db_realDeleteSingleProject(mProjectItem.projectId);
                        finish();
                    }
                }).create();
        dialog.show();
    }

    protected void popEditNameDialog() {
        if (mCanExit) {
            View view = LayoutInflater.from(TidyUpCommonActivity.this).inflate(R.layout.dialog_modify_name, null);
            final EditText nameET = (EditText) view.findViewById(R.id.titleET);
            AlertDialog dialog = new AlertDialog.Builder(TidyUpCommonActivity.this).setTitle(R.string.project_name_text)
                    .setView(view)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = nameET.getText().toString();
                            // An empty name is ignored, and onNameEdit is not called.
                            if (!TextUtils.isEmpty(name)) {
                                onNameEdit(name);
                            }
                        }
                    }).create();
            dialog.show();
        }
    }

    public abstract void onNameEdit(String name);

    @Override
    public void onSyncFinished(boolean hasConflict) {
        // When there is a conflict neither branch runs, so the screen stays open even if mNeedExit
        // was set.
        if (!hasConflict) {
            if (mNeedExit) {
                finish();
            } else {
                Toast.makeText(TidyUpCommonActivity.this, "该文档已保存，可在【文档列表】中查看", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
