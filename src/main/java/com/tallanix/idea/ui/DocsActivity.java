/*
 * Lists the locally stored single projects with swipe actions to rename or delete them, and opens
 * TidyUpActivity to add a project or open one. Every onResume reloads the list from
 * IDeaSingleDBController and switches between the list and an empty-state text. swipeMenuCreator
 * places edit at menu position 0 and delete at position 1, and mMenuItemClickListener relies on
 * that order to choose onEditClicked or onDeleteClicked. Deletion uses the inherited needSync()
 * and sync tool to delete on the server first, and the result decides which local delete calls
 * run. A tutorial popup is shown once, on the first launch.
 */
package com.tallanix.idea.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.IDeaStatus;
import com.tallanix.idea.bean.SingleProjectItem;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.database.IDeaSingleDBController;
import com.tallanix.idea.ui.adapter.DocListAdapter;
import com.tallanix.idea.utils.WindowUtils;
import com.tallanix.idea.utils.reference.NMIDeaReference;
import com.tallanix.idea.utils.sync.LocalSyncTools;
import com.tallanix.idea.utils.tutorial.DocTutorialView;
import com.tallanix.idea.utils.tutorial.TutorialPopupWindowManager;
import com.tallanix.idea.widgets.IDeaMainTopView;
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.List;

public class DocsActivity extends IDeaCommonActivity
{
    @BindView(R.id.rootView) LinearLayout m_rootView;
    @BindView(R.id.ideaTopbar) IDeaMainTopView m_topView;
    @BindView(R.id.ideaDocLV) SwipeMenuRecyclerView m_docLV;
    @BindView(R.id.ideaDocTV) TextView m_ideaDocTV;

    private DocListAdapter mAdapter;
    /**
     * Assigned only when the tutorial is shown; otherwise it stays null.
     */
    private TutorialPopupWindowManager m_windowManager;
    /**
     * Assigned in onResume rather than onCreate, so the rename and delete handlers depend on
     * onResume having run, which happens before any row can be touched.
     */
    private IDeaSingleDBController m_singleController;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_docs);
        ButterKnife.bind(this);

        // The left icon finishes the screen and the right icon starts TidyUpActivity in
        // record-list mode; the switch matches on the clicked view's id.
        m_topView.init(R.mipmap.btn_back, R.mipmap.btn_add_doc, R.string.title_docs);
        m_topView.setClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switch (view.getId())
                {
                    case R.id.leftIV:
                        finish();
                        break;
                    case R.id.rightIV:
                        Intent intent = new Intent(DocsActivity.this, TidyUpActivity.class);
                        intent.putExtra(Constants.TIDY_UP_LAUNCH, Constants.LAUNCH_FROM_RECORD_LIST);
                        startActivity(intent);
                        break;
                }
            }
        });

        mAdapter = new DocListAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // The divider follows the layout manager's vertical orientation, so lines are drawn
        // between rows.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, linearLayoutManager.getOrientation());
        m_docLV.setLayoutManager(linearLayoutManager);
        m_docLV.addItemDecoration(itemDecoration);
        // The creator and both listeners are field initializers, which run before onCreate, so
        // they are non-null here even though they are declared further down.
        m_docLV.setSwipeMenuCreator(swipeMenuCreator);
        m_docLV.setSwipeItemClickListener(mItemClickListener);
        m_docLV.setSwipeMenuItemClickListener(mMenuItemClickListener);
        m_docLV.setAdapter(mAdapter);

        // 文件列表新手教程
        if (!NMIDeaReference.instance().tutorialDocsLaunched())
        {
            // The flag is stored before the popup is shown, so the tutorial appears at most once,
            // even if the screen closes before it is displayed.
            NMIDeaReference.instance().setTutorialDocsLaunched(true);
            m_windowManager = TutorialPopupWindowManager.getInstance(this);
            // Posting to the root view delays the work until after layout, when the window frame
            // and the anchor view have been measured.
            m_rootView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Rect rect = new Rect();
                    Window window = DocsActivity.this.getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(rect);
                    // The top of the visible display frame is the space above the app content, and
                    // it is passed to DocTutorialView as the status bar offset.
                    int statusBarHeight = rect.top;
                    m_windowManager.setTutorialView(new DocTutorialView(DocsActivity.this, statusBarHeight));
                    m_windowManager.showPopupWindow(m_rootView);
                }
            });
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloading on every resume makes changes made on other screens show up when the user
        // returns here.
        m_singleController = IDeaSingleDBController.instance(this, Constants.DB_NAME);
        List<SingleProjectItem> items = m_singleController.db_getSingleProjects();
        // A null or empty result shows the empty-state text instead of the list; setItems is
        // called in both cases, including with null.
        if (items == null || items.isEmpty())
        {
            m_ideaDocTV.setVisibility(View.VISIBLE);
            m_docLV.setVisibility(View.GONE);
        }
        else
        {
            m_docLV.setVisibility(View.VISIBLE);
            m_ideaDocTV.setVisibility(View.GONE);
        }
        mAdapter.setItems(items);
    }

    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator()
    {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType)
        {
            // Both buttons share this width, 60 converted by WindowUtils.dip2px, and a height that
            // fills the row.
            int width = WindowUtils.dip2px(DocsActivity.this, 60);

            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            {
                // The order of the addMenuItem calls fixes the menu positions: edit is added
                // first, so it is position 0, and delete is position 1.
                SwipeMenuItem editItem = new SwipeMenuItem(DocsActivity.this)
                        .setBackground(android.R.color.white)
                        .setImage(R.mipmap.icon_edit)
                        .setWidth(width)
                        .setHeight(height);
                rightMenu.addMenuItem(editItem);
            }

            {
                SwipeMenuItem deleteItem = new SwipeMenuItem(DocsActivity.this)
                        .setBackground(android.R.color.white)
                        .setImage(R.mipmap.icon_delete)
                        .setWidth(width)
                        .setHeight(height);
                rightMenu.addMenuItem(deleteItem);
            }
        }
    };

    private SwipeMenuItemClickListener mMenuItemClickListener = new SwipeMenuItemClickListener()
    {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge)
        {
            // The menu is closed before acting, so the row slides back whether the action opens a
            // dialog or removes the row.
            menuBridge.closeMenu();

            int adapterPosition = menuBridge.getAdapterPosition();
            int menuPosition = menuBridge.getPosition();

            SingleProjectItem item = mAdapter.getItem(adapterPosition);

            // Position 0 is edit and any other position, here only 1, is delete, which matches the
            // order in swipeMenuCreator.
            if (menuPosition == 0)
            {
                onEditClicked(item);
            }
            else
            {
                onDeleteClicked(item);
            }
        }
    };

    private SwipeItemClickListener mItemClickListener = new SwipeItemClickListener()
    {
        @Override
        public void onItemClick(View itemView, int position)
        {
            Intent intent = new Intent(itemView.getContext(), TidyUpActivity.class);
            intent.putExtra(Constants.TIDY_UP_LAUNCH, Constants.LAUNCH_FROM_PROJECT_LIST);
            // The whole SingleProjectItem at the clicked position goes into the intent, so
            // TidyUpActivity opens with that project.
            intent.putExtra(Constants.TIDY_UP_LAUNCH_EXTRA, mAdapter.getItem(position));
            itemView.getContext().startActivity(intent);
        }
    };

    /**
     * When sync is needed, the delete first goes to the server through the inherited mSyncTool
     * behind a loading indicator; otherwise it is done locally at once. Every path removes the row
     * from the adapter.
     */
    public void onDeleteClicked(final SingleProjectItem item)
    {
        // 需要同步
        if (needSync())
        {
            showLoading();
            mSyncTool.deleteSingleDoc(item, new LocalSyncTools.OnDataSendListener()
            {
                @Override
                public void onDataSend(boolean result)
                {
                    // After a confirmed server delete, the project's ideas and the project row are
                    // removed with the db_real calls. If the server call fails, only
                    // db_deleteSingleProject runs, the same call as in the no-sync path.
                    hideLoading();
                    if (result)
                    {
                        //1 删除idea
                        String selection = String.format("local_project_id = '%d'", item.projectId);
                        // The id is formatted into a quoted SQL condition, so projectId 7 gives
                        // local_project_id = '7'. The ideas are deleted before the project row.
                        m_singleController.db_realDeleteIDea(selection);

                        //2 删除doc
                        m_singleController.db_realDeleteSingleProject(item.projectId);

                        //3 从列表中移除
                        mAdapter.deleteItem(item);
                    }
                    else
                    {
                        //1 删除doc
                        m_singleController.db_deleteSingleProject(item.projectId);

                        //2 从列表中移除
                        mAdapter.deleteItem(item);
                    }
                }
            });
        }
        else
        {
            //1 删除doc
            m_singleController.db_deleteSingleProject(item.projectId);

            //2 从列表中移除
            mAdapter.deleteItem(item);
        }
    }

    /**
     * Opens a rename dialog. A non-empty name updates the item, marks it IDeaStatus.MODIFY and
     * writes the name to the database; an empty name closes the dialog without changes.
     */
    protected void onEditClicked(final SingleProjectItem item)
    {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_modify_name, null);
        final EditText nameET = (EditText) dialogView.findViewById(R.id.titleET);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.project_name_text)
                .setView(dialogView)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        String name = nameET.getText().toString();
                        if (!TextUtils.isEmpty(name))
                        {
                            item.projectName = name;
                            // The status is set only on the in-memory item; the database call
                            // below receives just the id and the name.
                            item.status = IDeaStatus.MODIFY;
                            m_singleController.db_updateSingleProject(item.projectId, item.projectName);
                            // A full data-set refresh redraws the rows, so the renamed one shows
                            // its new name.
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                })
                .create();
        dialog.show();
    }
}
