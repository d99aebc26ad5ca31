/*
 * Shows the list of recorded ideas for the current database and lets the user add ideas by text,
 * photo or voice, edit or delete one by swiping, or delete many in a batch edit mode. onCreate
 * picks the database name from the login state, binds the views and wires listeners in initViews.
 * onResume and onNewIntent reload the list through the database controller, and mNeedReset decides
 * whether onResume must reload after another screen was opened. Every add, edit and delete is
 * written to the local database first; when needSync allows, it is then sent remotely, and only a
 * successful send marks it unchanged or removes it for good.
 */
package com.tallanix.idea.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.IDeaStatus;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.bean.UserItem;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.database.IDeaSingleDBController;
import com.tallanix.idea.ui.adapter.IDeaRecyclerAdapter;
import com.tallanix.idea.utils.DateUtil;
import com.tallanix.idea.utils.IDeaItemUtils;
import com.tallanix.idea.utils.WindowUtils;
import com.tallanix.idea.utils.reference.NMIDeaReference;
import com.tallanix.idea.utils.sync.LocalSyncTools;
import com.tallanix.idea.utils.sync.RequestBodyHelper;
import com.tallanix.idea.utils.tutorial.HomeTutorialView;
import com.tallanix.idea.utils.tutorial.TutorialPopupWindowManager;
import com.tallanix.idea.widgets.IDeaInputView;
import com.tallanix.idea.widgets.IDeaVoiceView;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.List;

/**
 * Uses the inherited mIsNetworkConnected, mSyncTool, needSync, startSync, hideKeyboard,
 * startAudioPermission, choosePhoto and takePhoto. The screen has four states: add, keyboard
 * input, voice and batch edit. Each is set by toggling view visibility and enabling or disabling
 * the menu bar.
 */
public class MainActivity extends VoiceAblilityActivity implements
        CompoundButton.OnCheckedChangeListener,
        IDeaInputView.InputListener
{
    /**
     * Drawer that holds the side menu; onToolbarClicked opens and closes it, and back closes it.
     */
    @BindView(R.id.ideaSlideView)
    DrawerLayout m_slideView;

    @BindView(R.id.ideaVoiceView)
    IDeaVoiceView m_voiceView;
    /**
     * Toolbar shown only while batch edit mode is open.
     */
    @BindView(R.id.ideaToolBar)
    View m_toolBar;

    /**
     * Add button. A tap opens the keyboard input, and a long press starts voice recording.
     */
    @BindView(R.id.plusView)
    View m_plusView;

    @BindView(R.id.ideaInputView)
    IDeaInputView m_inputView;

    /**
     * Select-all box for batch edit. Checking it marks every adapter item, and unchecking it
     * clears the marks.
     */
    @BindView(R.id.selectCB)
    CheckBox m_selectCB;

    // idea list
    @BindView(R.id.ideaLV)
    SwipeMenuRecyclerView m_ideaLV;

    /**
     * Login prompt, visible only when no login token is stored.
     */
    @BindView(R.id.ideaLoginTV)
    TextView m_loginTV;

    /**
     * Membership row, visible only when logged in. Tapping it opens UserPayActivity.
     */
    @BindView(R.id.levelLL)
    View m_levelLL;
    @BindView(R.id.levelIV)
    ImageView m_levelIV;
    @BindView(R.id.levelTV)
    TextView m_levelTV;


    /**
     * Shows the menu icon normally and the delete icon in batch edit mode, and its click is routed
     * by mEditModel.
     */
    @BindView(R.id.menuIV)
    ImageView m_leftIV;

    @BindView(R.id.editIV)
    ImageView m_editIV;

    @BindView(R.id.importIV)
    ImageView m_importIV;

    @BindView(R.id.doneTV)
    TextView m_doneTV;

    /**
     * Set only on the first launch, when the tutorial popup is shown.
     */
    private TutorialPopupWindowManager m_windowManager;

    /**
     * Fetched again on every onResume and onNewIntent for the current Constants.DB_NAME.
     */
    private IDeaSingleDBController m_singleController;

    private IDeaRecyclerAdapter m_adapter;
    /**
     * Item whose text is open in the input view, read by modifyUploadIdeaItem when the edit is
     * sent.
     */
    private IdeaItem mEditItem;

    /**
     * True while batch edit is open. onBackPressed and the left icon's click check it first.
     */
    private boolean mEditModel = false;
    /**
     * Starts true so the first onResume loads the list. Screens that may change the data set it
     * again before they are opened.
     */
    private boolean mNeedReset = true;
    /**
     * Set by the long press so that the next finger release switches the voice view from launch to
     * start.
     */
    private boolean mPlusLongClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // Records an analytics launch event.
        MobclickAgent.onEvent(this, "AppLaunch");

        // default original db
        String loginToken = NMIDeaReference.instance().loginToken();
        // A logged-in user gets their own database, named by their user id. It must be set before
        // initViews and the controller calls below.
        if (!TextUtils.isEmpty(loginToken)) {
            Constants.DB_NAME = NMIDeaReference.instance().loginUserId();
        }

        initViews();

        // Clears empty documents from the chosen database on each launch.
        IDeaSingleDBController.instance(this, Constants.DB_NAME).db_deleteAllEmptyDocuments();

        // The flag is saved before the popup is shown, so the tutorial appears on the first launch
        // only.
        if (!NMIDeaReference.instance().tutorialMainLaunched())
        {
            NMIDeaReference.instance().setTutorialMainLaunched(true);

            m_windowManager = TutorialPopupWindowManager.getInstance(this);
            // Posted so the decor view has been laid out; the top of its visible frame is the
            // status bar height that the tutorial view is placed against.
            m_slideView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Rect frame = new Rect();
                    Window window = MainActivity.this.getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(frame);
                    int statusBarHeight = frame.top;

                    m_windowManager.setTutorialView(new HomeTutorialView(MainActivity.this
                            , statusBarHeight));
                    m_windowManager.showPopupWindow(m_slideView);
                }
            });
        }
    }


    private void initViews()
    {
        m_adapter = new IDeaRecyclerAdapter();
        // Vertical and not reversed, so the newest items sit at the end, which is why loads and
        // adds scroll to the last position.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,false);
        DividerItemDecoration dividerLine = new DividerItemDecoration(this, layoutManager.getOrientation());
        m_ideaLV.setLayoutManager(layoutManager);
        m_ideaLV.addItemDecoration(dividerLine);
        // The order of menu items made by the creator must match the positions read by the click
        // listener.
        m_ideaLV.setSwipeMenuCreator(swipeMenuCreator);
        m_ideaLV.setSwipeMenuItemClickListener(mMenuItemClickListener);
        m_ideaLV.setAdapter(m_adapter);

        m_selectCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                m_adapter.markedAllItems(isChecked);
            }
        });

        m_inputView.setInputListener(this);

        m_voiceView.setVoiceListener(new IDeaVoiceView.VoiceListener()
        {
            @Override
            public void onVoiceEnd(String result)
            {
                // Recognized speech is put into the keyboard input, where the user can change it
                // before sending.
                MainActivity.this.switchKeyboardMode(result);
            }

            @Override
            public void onVoiceError()
            {
                // The toast appears only when offline. In every case the screen falls back to an
                // empty keyboard input.
                if (!mIsNetworkConnected) {
                    Toast.makeText(MainActivity.this, "语音录入失败，请检查您的网络连接", Toast.LENGTH_SHORT).show();
                }
                MainActivity.this.switchKeyboardMode("");
            }
        });
        m_plusView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchKeyboardMode("");
            }
        });
        m_plusView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Below M there is no runtime permission, and the check at the next condition lets
                // the recording start.
                boolean audioPermission = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioPermission = MainActivity.this.startAudioPermission();
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || audioPermission) {
                    mPlusLongClicked = true;
                    switchVoiceMode(IDeaVoiceView.VOICE_MODE_LAUNCH);
                }
                return true;
            }
        });
        // Returns false so that the click and long-click listeners still receive the events. For
        // example, holding the button shows VOICE_MODE_LAUNCH, and releasing it, by UP or CANCEL,
        // switches to VOICE_MODE_START.
        m_plusView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int action = event.getAction();
                if (mPlusLongClicked && (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP))
                {
                    mPlusLongClicked = false;
                    switchVoiceMode(IDeaVoiceView.VOICE_MODE_START);
                }
                return false;
            }
        });

        m_levelLL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(MainActivity.this, UserPayActivity.class));
            }
        });
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        // Refreshes the login row and always reloads the list.
        super.onNewIntent(intent);

        // login item state
        String loginToken = NMIDeaReference.instance().loginToken();
        m_loginTV.setVisibility(TextUtils.isEmpty(loginToken) ? View.VISIBLE : View.GONE);
        m_levelLL.setVisibility(!TextUtils.isEmpty(loginToken) ? View.VISIBLE : View.GONE);

        // reload all
        m_singleController = IDeaSingleDBController.instance(this, Constants.DB_NAME);
        List<IdeaItem> items = m_singleController.db_getRecordIdeas();
        m_adapter.setItems(items);
        m_adapter.notifyDataSetChanged();
        if (items != null && !items.isEmpty())
        {
            // With 5 items this scrolls to position 4, the newest.
            m_ideaLV.scrollToPosition(items.size() - 1);
        }
        // Cleared so that the onResume that follows does not load the same list again.
        mNeedReset = false;
   }


    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);

        // login item state
        String loginToken = NMIDeaReference.instance().loginToken();
        // The login prompt and the membership row are set opposite to each other by whether a
        // token exists.
        m_loginTV.setVisibility(TextUtils.isEmpty(loginToken) ? View.VISIBLE : View.GONE);
        m_levelLL.setVisibility(!TextUtils.isEmpty(loginToken) ? View.VISIBLE : View.GONE);

        if (!TextUtils.isEmpty(loginToken))
        {
            UserItem item = NMIDeaReference.instance().getUserItem();
            // The member flag picks the pro or normal label and icon.
            m_levelTV.setText(item.isMember ? R.string.level_pro : R.string.level_normal);
            m_levelIV.setImageResource(item.isMember ? R.mipmap.icon_level_pro : R.mipmap.icon_level_normal);
        }

        // reload all
        m_singleController = IDeaSingleDBController.instance(this, Constants.DB_NAME);
        // The list is reloaded only when coming back from a screen that set mNeedReset.
        if (mNeedReset) {
            List<IdeaItem> items = m_singleController.db_getRecordIdeas();
            m_adapter.setItems(items);
            m_adapter.notifyDataSetChanged();
            if (items != null && !items.isEmpty()) {
                m_ideaLV.scrollToPosition(items.size() - 1);
            }
            mNeedReset = false;
        }
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        MobclickAgent.onPause(this);
    }


    @Override
    protected void onAutoSyncCanceled()
    {

    }


    /**
     * Back undoes the outermost state first: batch edit, then the open drawer, then the input
     * view. Only after those does it leave the screen.
     */
    @Override
    public void onBackPressed()
    {
        if (mEditModel)
        {
            switchEditModel(!mEditModel);
        }
        else if (m_slideView.isDrawerOpen(Gravity.START))
        {
            m_slideView.closeDrawers();
        }
        else if (m_inputView.getVisibility() == View.VISIBLE)
        {
            switchAddMode();
        }
        else
        {
            super.onBackPressed();
        }
    }


    public void onMenuClicked(View view)
    {
        // Returning from most of these screens reloads the list; help is the only one that skips
        // it.
        mNeedReset = true;

        String loginToken = NMIDeaReference.instance().loginToken();
        Intent intent = new Intent();
        switch (view.getId())
        {
            case R.id.ideaMineITV:
                // The profile and meeting entries send the user to login when no token is stored.
                intent.setClass(this, TextUtils.isEmpty(loginToken) ? LoginActivity.class : ProfileActivity.class);
                break;

            case R.id.ideaDocsITV:
                intent.setClass(this, DocsActivity.class);
                break;

            case R.id.ideaMeetingITV:
                intent.setClass(this, TextUtils.isEmpty(loginToken) ? LoginActivity.class : MeetingsActivity.class);
                break;

            case R.id.ideaHelpITV:
                mNeedReset = false;
                intent.setClass(this, HelpActivity.class);
                break;

            case R.id.ideaSettingITV:
                intent.setClass(this, SettingActivity.class);
                break;

            case R.id.ideaLoginTV:
                intent.setClass(this, LoginActivity.class);
                break;
        }
        startActivity(intent);
    }


    public void onToolbarClicked(View view)
    {
        switch (view.getId())
        {
            case R.id.menuIV:
            {
                // In batch edit the left icon deletes the marked items. Otherwise it resets to add
                // mode and toggles the drawer.
                if (mEditModel)
                {
                    triggerDeleteAll();
                }
                else
                {
                    switchAddMode();

                    if (m_slideView.isDrawerOpen(Gravity.START)) {
                        m_slideView.closeDrawers();
                    }
                    else {
                        m_slideView.openDrawer(Gravity.START);
                    }
                }
                break;
            }

            case R.id.doneTV:
            {
                // Unchecking select-all and closing edit mode both clear the marks.
                m_selectCB.setChecked(false);
                switchEditModel(false);
                break;
            }

            case R.id.editIV:
            {
                switchEditModel(!mEditModel);
                break;
            }

            case R.id.importIV:
            {
                // The tidy-up screen may change the records, so the list reloads on return.
                mNeedReset = true;
                Intent intent = new Intent(this, TidyUpActivity.class);
                intent.putExtra(Constants.TIDY_UP_LAUNCH, Constants.LAUNCH_FROM_RECORD_LIST);
                startActivity(intent);
                break;
            }
        }
    }


    //
    // ACTION ABILITY INTERFACE
    //
    @Override
    protected void loadFromPath(String imagePath)
    {
        // A picked or taken photo is stored as a LOCAL_IMAGE idea whose content is its path.
        switchAddMode();
        createUploadIdeaItem(imagePath, IdeaItem.IdeaType.LOCAL_IMAGE);
    }


    /*
     * IDEA INPUT DELEGATE
     */

    @Override
    public void onSendClicked(boolean isEdit, String content) {
        // The input closes first. Empty content adds nothing, and isEdit saves the text into
        // mEditItem instead of creating a new idea.
        switchAddMode();

        if (!TextUtils.isEmpty(content))
        {
            if (isEdit)
            {
                modifyUploadIdeaItem(content);
            }
            else
            {
                createUploadIdeaItem(content, IdeaItem.IdeaType.TEXT);
            }
        }
    }


    @Override
    public void onPhotoPickClicked(boolean isFromGallery)
    {
        if (isFromGallery) {
            choosePhoto();
        } else {
            takePhoto();
        }
    }


    @Override
    public void onVoiceClicked()
    {
        // The default only matters below M. From M on it is replaced by the permission result. On
        // a denial, the screen goes back to add mode.
        boolean audioPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioPermission = this.startAudioPermission();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || audioPermission) {
            switchVoiceMode(IDeaVoiceView.VOICE_MODE_START);
        } else {
            switchAddMode();
        }
    }


    /*
     * IDEA LIST ACTIONS
     */

    public void onDeleteClicked(final IdeaItem item)
    {
        // Removed from the adapter and deleted locally by db_deleteIDea, but db_realDeleteIDea
        // runs only after a successful remote delete.
        m_adapter.deleteItem(item);

        // remote and local delete
        m_singleController.db_deleteIDea(item.localProjectId, item.id);

        if (needSync())
        {
            mSyncTool.deleteRecordIDea(item, new LocalSyncTools.OnDataSendListener()
            {
                @Override
                public void onDataSend(boolean success)
                {
                    if (success) {
                        m_singleController.db_realDeleteIDea(item.localProjectId, item.id);
                    }
                    // If the deleted item was open for editing, its reference is dropped; when
                    // syncing, this happens once the send returns.
                    if (mEditItem == item) {
                        mEditItem = null;
                    }
                }
            });
        } else if (mEditItem == item) {
            mEditItem = null;
        }
    }


    public void onEditClicked(IdeaItem item)
    {
        // The item is kept for modifyUploadIdeaItem. The input opens with its current text, and
        // the add and import buttons are hidden.
        mEditItem = item;

        m_plusView.setVisibility(View.GONE);
        m_importIV.setVisibility(View.GONE);
        m_inputView.setVisibility(View.VISIBLE);
        m_inputView.launchEdit(item.content);
        triggerEnableMenubar(false);
    }


    /*
     * ON CHECK CHANGED INTERFACE
     */

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Stores the auto-sync choice; turning it on starts a sync right away.
        NMIDeaReference.instance().setAutoSync(isChecked);

        if (isChecked) {
            startSync();
        }
    }


    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator()
    {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType)
        {
            // Each button is 60 dp wide and as tall as the row.
            int width = WindowUtils.dip2px(MainActivity.this, 60);
            int height = ViewGroup.LayoutParams.MATCH_PARENT;

            // text items also get an edit entry
            if (viewType == IdeaItem.IdeaType.TEXT)
            {
                SwipeMenuItem editItem = new SwipeMenuItem(MainActivity.this)
                        .setBackground(android.R.color.white)
                        .setImage(R.mipmap.icon_edit)
                        .setWidth(width)
                        .setHeight(height);
                swipeRightMenu.addMenuItem(editItem);
            }

            SwipeMenuItem deleteItem = new SwipeMenuItem(MainActivity.this)
                    .setBackground(android.R.color.white)
                    .setImage(R.mipmap.icon_delete)
                    .setWidth(width)
                    .setHeight(height);
            // Text rows end up with edit at position 0 and delete at position 1; other rows have
            // delete only, at position 0.
            swipeRightMenu.addMenuItem(deleteItem);
        }
    };

    private SwipeMenuItemClickListener mMenuItemClickListener = new SwipeMenuItemClickListener()
    {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge)
        {
            // The menu is closed before the row is changed, so no open menu is left on a deleted
            // or edited row.
            menuBridge.closeMenu();

            int adapterPosition = menuBridge.getAdapterPosition();
            int menuPosition = menuBridge.getPosition();

            // For example, a TEXT item with menu position 1 is deleted, and an image item with
            // position 0 is deleted too.
            IdeaItem item = m_adapter.getItem(adapterPosition);
            if (item.type == IdeaItem.IdeaType.TEXT)
            {
                if (menuPosition == 0) {
                    onEditClicked(item);
                } else {
                    onDeleteClicked(item);
                }
            }
            else
            {
                onDeleteClicked(item);
            }
        }
    };


    private void triggerDeleteAll()
    {
        // An empty list leaves batch edit and shows a toast instead of deleting.
        if (!m_adapter.isEmpty())
        {
            // IDeaItemUtils holds the marked items. If none are marked, only a toast is shown.
            if (IDeaItemUtils.getInstance().isEmpty())
            {
                Toast.makeText(MainActivity.this,
                        R.string.error_delete_no_chooice_items, Toast.LENGTH_SHORT).show();
            }
            else
            {
                // The where clause deletes the marked rows locally now and is kept for the real
                // delete after the remote send.
                final String where = IDeaItemUtils.getInstance().deleteAllWhere();
                m_singleController.db_deleteIDea(where);

                // remote and local delete
                final String body = RequestBodyHelper.generateDeleteRequestBody(IDeaItemUtils.getInstance().items());

                m_adapter.removeMarkedItems(false);
                m_selectCB.setChecked(false);

                switchEditModel(false);
                IDeaItemUtils.getInstance().clear();

                if (needSync())
                {
                    mSyncTool.deleteRecordIDeas(body, new LocalSyncTools.OnDataSendListener()
                    {
                        @Override
                        public void onDataSend(boolean success)
                        {
                            if (success) {
                                m_singleController.db_realDeleteIDea(where);
                            }
                        }
                    });
                }
            }
        }
        else
        {
            m_selectCB.setChecked(false);
            switchEditModel(false);

            Toast.makeText(MainActivity.this, R.string.error_delete_no_items, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Opens the text input filled with content. A tap passes empty text, and voice passes the
     * recognized text.
     */
    private void switchKeyboardMode(String content)
    {
        m_plusView.setVisibility(View.GONE);
        m_inputView.setVisibility(View.VISIBLE);

        m_inputView.setContent(content);

        // The menu and edit icons stay disabled while the input is open.
        triggerEnableMenubar(false);
    }


    private void switchVoiceMode(int state)
    {
        // The mode constant from IDeaVoiceView is passed through unchanged.
        m_voiceView.setVisibility(View.VISIBLE);
        m_voiceView.setMode(state);
    }


    /**
     * Returns to the base state: keyboard hidden, voice and input closed, add and import shown,
     * menu bar enabled.
     */
    private void switchAddMode()
    {
        // hide keyboard
        hideKeyboard(m_slideView);

        m_voiceView.setVisibility(View.GONE);
        m_inputView.setVisibility(View.GONE);
        m_plusView.setVisibility(View.VISIBLE);

        m_importIV.setVisibility(View.VISIBLE);

        triggerEnableMenubar(true);
    }

    /**
     * Opening batch edit hides add, edit and import, and turns the left icon into delete. Closing
     * restores them and clears the marks. The adapter is told the mode and redrawn either way.
     */
    private void switchEditModel(boolean openEdit)
    {
        if (openEdit) {
            m_plusView.setVisibility(View.GONE);
            m_editIV.setVisibility(View.GONE);
            m_importIV.setVisibility(View.GONE);

            m_doneTV.setVisibility(View.VISIBLE);
            m_toolBar.setVisibility(View.VISIBLE);
            m_leftIV.setImageResource(R.mipmap.btn_delete_menu);
        } else {
            m_doneTV.setVisibility(View.GONE);
            m_toolBar.setVisibility(View.GONE);

            m_editIV.setVisibility(View.VISIBLE);
            m_importIV.setVisibility(View.VISIBLE);
            m_plusView.setVisibility(View.VISIBLE);
            m_leftIV.setImageResource(R.mipmap.btn_menu);
            // Unchecking select-all and the explicit unmark below both clear every mark when batch
            // edit closes.
            m_selectCB.setChecked(false);
            m_adapter.markedAllItems(false);
        }

        // The flag is set before the adapter is told, so that the redraw uses the new mode.
        mEditModel = openEdit;
        m_adapter.triggerEdit(mEditModel);
        m_adapter.notifyDataSetChanged();
    }

    private void createUploadIdeaItem(String content, int type)
    {
        final IdeaItem item = new IdeaItem();
        item.content = content;
        // The id is the creation time in milliseconds.
        item.id = System.currentTimeMillis();
        item.createDate = DateUtil.getCurrentDate();
        item.type = type;
        // The item is saved locally before it is shown, so the list never holds an item the
        // database lacks.
        m_singleController.db_insertIdea(item);

        m_adapter.addItem(item);
        m_adapter.notifyDataSetChanged();
        m_ideaLV.scrollToPosition(m_adapter.getItemCount() - 1);

        // remote upload
        if (needSync())
        {
            mSyncTool.uploadRecordIDea(item, new LocalSyncTools.OnDataSendListener()
            {
                @Override
                public void onDataSend(boolean success)
                {
                    if (success) {
                        // Only a confirmed upload marks the item NO_CHANGE; on failure the stored
                        // status is left as it is.
                        item.status = IDeaStatus.NO_CHANGE;
                        m_singleController.db_updateIdea(item);
                    }
                }
            });
        }
    }

    private void modifyUploadIdeaItem(String content)
    {
        // Does nothing when no item is open for editing.
        if (mEditItem != null)
        {
            // MODIFY is saved locally, and it becomes NO_CHANGE only after a successful upload.
            mEditItem.status = IDeaStatus.MODIFY;
            mEditItem.content = content;

            m_adapter.notifyDataSetChanged();
            m_singleController.db_updateIdea(mEditItem);

            // remote upload
            if (needSync())
            {
                // Copied to a final local so that the callback updates the item that was sent,
                // even if mEditItem changes meanwhile.
                final IdeaItem editItem = mEditItem;
                mSyncTool.uploadRecordIDea(editItem, new LocalSyncTools.OnDataSendListener()
                {
                    @Override
                    public void onDataSend(boolean success)
                    {
                        if (success) {
                            editItem.status = IDeaStatus.NO_CHANGE;
                            m_singleController.db_updateIdea(editItem);
                        }
                        // By now the user may be editing another item; that edit stays.
                        if (mEditItem == editItem) {
                            mEditItem = null;
                        }
                    }
                });
            } else {
                mEditItem = null;
            }
        }
    }


    /**
     * Disables the left and edit icons so the drawer and batch edit cannot open while the input is
     * in use.
     */
    private void triggerEnableMenubar(boolean enable)
    {
        m_leftIV.setEnabled(enable);
        m_editIV.setEnabled(enable);
    }
}
