/*
 * Runs the tidy-up screen for one project, where loose record ideas in a horizontal list are
 * sorted into a circular mind layout by dragging cards between the list, the circle and a trash
 * target. Long-clicks start drags that carry an Intent clip, and the drop listeners on the list,
 * the circle and the trash read its extras to move, re-parent or delete ideas through the single
 * database controller, marking the project MODIFY. The shared field m_dragOutSideIndex records
 * whether a drag began in the list, and each drop resets it. A plus click stores m_addIndex, and
 * the later text send or photo path then creates the idea in that slot.
 */
package com.tallanix.idea.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.IDeaStatus;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.bean.SingleProjectItem;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.database.IDeaSingleDBController;
import com.tallanix.idea.ui.adapter.IdeaTidyUpListAdapter;
import com.tallanix.idea.ui.interfaces.IdeaDragEventListener;
import com.tallanix.idea.utils.DateUtil;
import com.tallanix.idea.utils.WindowUtils;
import com.tallanix.idea.utils.circle.TagInfo;
import com.tallanix.idea.utils.reference.NMIDeaReference;
import com.tallanix.idea.utils.sync.LocalSyncTools;
import com.tallanix.idea.utils.tutorial.TidyUpTutorialView;
import com.tallanix.idea.utils.tutorial.TutorialPopupWindowManager;
import com.tallanix.idea.widgets.IDeaCardView;
import com.tallanix.idea.widgets.IDeaCenterView;
import com.tallanix.idea.widgets.IDeaCircleLayout;
import com.tallanix.idea.widgets.IDeaInputView;
import com.tallanix.idea.widgets.IDeaVoiceView;
import com.tallanix.idea.widgets.ImageTextView;
import com.tallanix.idea.widgets.popover.PopoverView;

import java.util.List;

/**
 * Fields used but not declared here, such as mProjectItem, m_singleController, mCanExit, mSyncTool
 * and mIsNetworkConnected, are inherited. Implementing InputListener routes the input view's send,
 * photo and voice buttons to this activity.
 */
public class TidyUpActivity extends TidyUpCommonActivity implements IDeaInputView.InputListener {

    @BindView(R.id.ideaNameTV)
    IDeaCenterView m_nameTV;
    @BindView(R.id.ideaLV)
    RecyclerView m_ideaLV;
    @BindView(R.id.trashIV)
    ImageView m_trashView;
    @BindView(R.id.ideaMindView)
    IDeaCircleLayout m_mindView;
    @BindView(R.id.rootView)
    RelativeLayout m_rootView;
    @BindView(R.id.backITV)
    ImageTextView m_backIV;
    @BindView(R.id.ideaCardsIV)
    View m_cardsIV;
    @BindView(R.id.ideaCircleRL)
    View m_circleRL;
    @BindView(R.id.toolITV)
    ImageView m_toolIV;
    @BindView(R.id.paperITV)
    ImageTextView m_paperIV;
    @BindView(R.id.ideaMapView)
    ImageTextView m_mapIV;
    @BindView(R.id.ideaVoiceView)
    IDeaVoiceView m_voiceView;
    @BindView(R.id.ideaInputView)
    IDeaInputView m_inputView;

    /**
     * m_dragOutSideIndex holds the list position of a row being dragged, or -1 when the drag came
     * from a circle card. Drop handlers use it to restore that row's alpha. m_addIndex holds the
     * plus slot picked by onPlusClicked and is reset to -1 once an add is attempted.
     */
    private int m_dragOutSideIndex = -1, m_addIndex = -1;
    private IdeaTidyUpListAdapter m_adapter;
    private TutorialPopupWindowManager m_windowManager;

    /**
     * Drop listener on the mind view. ClipData carries no drop coordinates, so the last position
     * from onDragLocation is kept and used at drop time.
     */
    private IdeaDragEventListener m_eventListener = new IdeaDragEventListener() {

        private float locationX, locationY;

        @Override
        public void onDragStart() {
            m_trashView.setImageResource(R.mipmap.btn_delete_start);
        }

        @Override
        public void onDragLocation(View view, long extraId, float x, float y) {
            locationX = x;
            locationY = y;
            // Highlight precedence: a plus slot is enlarged only when the drag came from the list;
            // otherwise a card under the pointer is enlarged; otherwise everything returns to
            // normal. For example, a list row held over plus slot 3 calls animateView(3, 1.2f).
            int cardIndex = m_mindView.inCard(extraId, (int)x, (int)y);
            int plusIndex = m_mindView.inPlus((int)x, (int)y);
            if (-1 != m_dragOutSideIndex && -1 != plusIndex) {
                m_mindView.animateView(plusIndex, 1.2f);
            }
            else if (-1 != cardIndex) {
                m_mindView.animateView(cardIndex, 1.2f);
            }
            else {
                m_mindView.animateViewToNormal();
            }
        }

        @Override
        public void onDragDrop(ClipData.Item item) {
            // Clear the list-origin marker before anything else, so a later drag that starts on
            // the circle does not restore the wrong row.
            if (-1 != m_dragOutSideIndex) {
                m_adapter.updateViewAlpha(m_dragOutSideIndex);
                m_dragOutSideIndex = -1;
            }
            m_mindView.resetAlpha();
            m_trashView.setImageResource(R.mipmap.btn_doc_delete);
            m_mindView.animateViewToNormal();
            Intent intent = item.getIntent();
            int position = intent.getIntExtra("EXTRA_POSITION", -1);
            // A position other than -1 means the drag started in the list. addChild is tried at
            // the drop point first. If it fails, insertChild looks for a parent at that point, and
            // -1 means no target, so the row is made visible again and stays in the list.
            if (-1 != position) {
                IdeaItem ideaItem = m_adapter.getItem(position);
                if (m_mindView.addChild(ideaItem, (int) locationX, (int) locationY)) {
                    ideaItem.status = IDeaStatus.MODIFY;
                    mProjectItem.status = IDeaStatus.MODIFY;
                    m_singleController.db_updateIdea(ideaItem);
                    m_adapter.deleteItemByIndex(position);
                    m_adapter.notifyDataSetChanged();
                }
                else {
                    long parentId = m_mindView.insertChild(ideaItem.id, (int) locationX, (int) locationY);
                    if (-1L != parentId) {
                        mProjectItem.status = IDeaStatus.MODIFY;
                        // Re-parents the idea under parentId within this project. The list drop
                        // handler passes true with two -1 values to detach it instead.
                        m_singleController.db_updateIdea(false, ideaItem.id, parentId, mProjectItem.projectId);
                        m_adapter.deleteItemByIndex(position);
                        m_adapter.notifyDataSetChanged();
                    }
                    else {
                        m_adapter.updateViewAlpha(position);
                    }
                }
            }
            else {
                // Circle-origin drag: the card moves under the card it was dropped on. If
                // insertChild returns -1 nothing changes, and resetAlpha above has already made
                // the source card visible again.
                long id = intent.getLongExtra("EXTRA_CARD_ID", -1L);
                int index = intent.getIntExtra("EXTRA_CARD_INDEX", -1);
                double degree = intent.getDoubleExtra("EXTRA_CHILD_DEGREE", 0.0);
                long parentId = m_mindView.insertChild(id, (int) locationX, (int) locationY);
                if (-1L != parentId) {
                    mProjectItem.status = IDeaStatus.MODIFY;
                    m_singleController.db_updateIdea(false, id, parentId, mProjectItem.projectId);
                    m_mindView.removeChild(index, id, degree);
                }
            }
        }
    };

    /**
     * Drop listener on the list. Dropping a circle card here turns it back into a loose record
     * idea.
     */
    private IdeaDragEventListener m_listListener = new IdeaDragEventListener() {
        @Override
        public void onDragStart() {
            m_trashView.setImageResource(R.mipmap.btn_delete_start);
        }

        @Override
        public void onDragDrop(ClipData.Item item) {
            m_mindView.resetAlpha();
            m_trashView.setImageResource(R.mipmap.btn_doc_delete);
            Intent intent = item.getIntent();
            long id = intent.getLongExtra("EXTRA_CARD_ID", -1L);
            // A drag that began in the list, or that carries no card id, only restores the row's
            // alpha, so dropping a row back on the list changes nothing.
            if (-1L == id || m_dragOutSideIndex != -1) {
                m_adapter.updateViewAlpha(m_dragOutSideIndex);
                m_dragOutSideIndex = -1;
                return;
            }
            int index = intent.getIntExtra("EXTRA_CARD_INDEX", -1);
            double degree = intent.getDoubleExtra("EXTRA_CHILD_DEGREE", 0.0);
            mProjectItem.status = IDeaStatus.MODIFY;
            // Detaches the idea from the circle and then reloads the record ideas so the returned
            // card appears. If that query gives null or an empty list, the adapter keeps its old
            // items.
            m_singleController.db_updateIdea(true, id, -1L, -1L);
            m_mindView.removeChild(index, id, degree);
            List<IdeaItem> topItems = m_singleController.db_getRecordIdeas();
            if (null != topItems && !topItems.isEmpty()) {
                m_adapter.setItems(topItems);
            }
            m_adapter.notifyDataSetChanged();
        }
    };

    /**
     * Drop listener on the trash icon. Enter and exit only swap the icon between its hover and
     * drag images.
     */
    private IdeaDragEventListener m_trashListener = new IdeaDragEventListener() {
        @Override
        public void onDragEnter() {
            m_trashView.setImageResource(R.mipmap.btn_delete_enter);
        }

        @Override
        public void onDragExit() {
            m_trashView.setImageResource(R.mipmap.btn_delete_start);
        }

        @Override
        public void onDragDrop(ClipData.Item item) {
            if (-1 != m_dragOutSideIndex) {
                m_adapter.updateViewAlpha(m_dragOutSideIndex);
                m_dragOutSideIndex = -1;
            }
            m_mindView.resetAlpha();
            m_trashView.setImageResource(R.mipmap.btn_doc_delete);
            Intent intent = item.getIntent();
            int position = intent.getIntExtra("EXTRA_POSITION", -1);
            if (-1 != position) {
                // The item is fetched before it is removed from the adapter, and it is made final
                // so the sync callback can still use it.
                final IdeaItem ideaItem = m_adapter.getItem(position);
                m_adapter.deleteItem(ideaItem);
                m_adapter.notifyDataSetChanged();
                m_singleController.db_deleteIDea(ideaItem.localProjectId, ideaItem.id);
                // The first database delete runs at once. db_realDeleteIDea follows only when the
                // sync send reports success, so a failed send leaves only the first delete
                // applied.
                if (needSync()) {
                    mSyncTool.deleteRecordIDea(ideaItem, new LocalSyncTools.OnDataSendListener() {
                        @Override
                        public void onDataSend(boolean succeed) {
                            if (succeed) {
                                m_singleController.db_realDeleteIDea(ideaItem.localProjectId, ideaItem.id);
                            }
                        }
                    });
                }
            }
            else {
                // Circle-origin delete uses the current project's id, where the list branch uses
                // the item's own localProjectId.
                long id = intent.getLongExtra("EXTRA_CARD_ID", -1L);
                int index = intent.getIntExtra("EXTRA_CARD_INDEX", -1);
                double degree = intent.getDoubleExtra("EXTRA_CHILD_DEGREE", 0.0);
                mProjectItem.status = IDeaStatus.MODIFY;
                m_singleController.db_deleteIDea(mProjectItem.projectId, id);
                m_mindView.removeChild(index, id, degree);
            }
        }
    };

    private IDeaCircleLayout.OnIDeaListener m_ideaListener = new IDeaCircleLayout.OnIDeaListener() {

        @Override
        public void onCardsViewVisibilityChanged(boolean visible) {
            m_cardsIV.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean onCardsLongClicked(View view) {
            // Builds the same Intent clip as a list drag but with EXTRA_POSITION -1, so drop
            // handlers take their circle branch. The shadow canvas is drawn at half scale, and the
            // source card is dimmed to 0.1 until a drop calls resetAlpha.
            TagInfo tagInfo =  (TagInfo)view.getTag();
            String[] mimeTypes = new String[1];
            mimeTypes[0] = ClipDescription.MIMETYPE_TEXT_INTENT;
            Intent intent = new Intent();
            intent.putExtra("EXTRA_POSITION", -1);
            intent.putExtra("EXTRA_CARD_ID", tagInfo.id);
            intent.putExtra("EXTRA_CARD_INDEX", tagInfo.index);
            intent.putExtra("EXTRA_CHILD_DEGREE", tagInfo.degree);
            m_dragOutSideIndex = -1;
            ClipData.Item clipItem = new ClipData.Item(intent);
            ClipData dragData = new ClipData(String.valueOf(tagInfo.id),mimeTypes, clipItem);
            View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view) {
                @Override
                public void onDrawShadow(Canvas canvas) {
                    canvas.scale(0.5f, 0.5f);
                    super.onDrawShadow(canvas);
                }
            };
            view.startDrag(dragData, myShadow, view, 0);
            view.setAlpha(0.1f);
            return true;
        }

        @Override
        public void onPlusClicked(int position) {
            // Remembers which plus slot was tapped and opens the keyboard empty. addTextIdea or
            // loadFromPath later uses this slot.
            m_addIndex = position;
            switchKeyboardMode("");
        }

        @Override
        public void onCardsDoubleClicked(View v) {
            IDeaCardView cardView = (IDeaCardView)v;
            // Non-text cards open ImageShowActivity with the card content as the image URL. Text
            // cards open the input view in edit mode, and the card is stored in its tag so
            // onSendClicked can find it.
            if (cardView.getType() != IdeaItem.IdeaType.TEXT) {
                Intent intent = new Intent(TidyUpActivity.this, ImageShowActivity.class);
                intent.putExtra("Image_URL", cardView.getContent());
                startActivity(intent);
            }
            else {
                m_inputView.setTag(cardView);
                m_inputView.setVisibility(View.VISIBLE);
                m_inputView.launchEdit(cardView.getContent());
            }
        }

        @Override
        public void onCardsSingleClicked(View v) {
            // Descends one level into the tapped card. mCanExit is cleared so the activity knows
            // it is below the top level, and updateCurrentLevel sets it again once leaveChild
            // returns -1. The header then shows the card's own content.
            mCanExit = false;
            TagInfo tagInfo =  (TagInfo)v.getTag();
            List<IdeaItem> children = m_singleController.db_getIdeas(mProjectItem.projectId, tagInfo.id);
            IdeaItem ideaItem = m_singleController.db_getIdeaById(tagInfo.id);
            m_mindView.enterChild(tagInfo.id, children);
            m_backIV.setVisibility(View.VISIBLE);
            m_nameTV.setContent(ideaItem.type, ideaItem.content);
        }
    };

    private IdeaTidyUpListAdapter.ClickListener m_listClickListener = new IdeaTidyUpListAdapter.ClickListener() {

        @Override
        public void onClickListener(View view, IdeaItem item) {
            // Text items show a popover half the mind view's width and a quarter of it high. For a
            // 1000px-wide mind view that is 500 by 250. Other types open the image viewer.
            if (item.type == IdeaItem.IdeaType.TEXT) {
                int width = m_mindView.getWidth() / 2;
                int height = width / 2;
                PopoverView pv = new PopoverView(TidyUpActivity.this, R.layout.view_pop_up);
                pv.setContentSizeForViewInPopover(new Point(width, height));
                pv.setContent(item.content);
                pv.showPopoverFromRectInViewGroup(m_rootView, PopoverView.getFrameForView(view), 2, true);
            }
            else {
                Intent intent = new Intent(TidyUpActivity.this, ImageShowActivity.class);
                intent.putExtra("Image_URL", item.content);
                startActivity(intent);
            }
        }

        @Override
        public boolean onLongClickListener(View view, int position) {
            // Setting m_dragOutSideIndex to the row position lets the mind view highlight plus
            // slots and tells every drop handler which row to restore.
            String[] mimeTypes = new String[1];
            mimeTypes[0] = ClipDescription.MIMETYPE_TEXT_INTENT;
            Intent intent = new Intent();
            IdeaItem item = m_adapter.getItem(position);
            intent.putExtra("EXTRA_CARD_ID", item.id);
            intent.putExtra("EXTRA_POSITION", position);
            m_dragOutSideIndex = position;
            ClipData.Item clipItem = new ClipData.Item(intent);
            ClipData dragData = new ClipData(String.valueOf(position),mimeTypes, clipItem);
            View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view) {
                @Override
                public void onDrawShadow(Canvas canvas) {
                    canvas.scale(0.5f, 0.5f);
                    super.onDrawShadow(canvas);
                }
            };
            view.startDrag(dragData, myShadow, view, 0);
            view.setAlpha(0.1f);
            return true;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tidyup);
        ButterKnife.bind(this);
        // The controller must exist before initViews, because the adapter is filled from it.
        m_singleController = IDeaSingleDBController.instance(this, Constants.DB_NAME);
        initViews();
        Intent intent = getIntent();
        // A missing launch extra is treated as a launch from the record list. That path creates a
        // new project whose id is the current time in milliseconds and inserts it before the
        // circle is initialised. The project-list path loads the passed project's top-level ideas
        // (parent -1) and shows the cards button when there are more than six.
        int launchMode = intent.getIntExtra(Constants.TIDY_UP_LAUNCH, Constants.LAUNCH_FROM_RECORD_LIST);
        if (Constants.LAUNCH_FROM_RECORD_LIST == launchMode) {
            mProjectItem = new SingleProjectItem();
            mProjectItem.projectId = System.currentTimeMillis();
            mProjectItem.projectName = "新建项目";
            mProjectItem.createDate = DateUtil.getCurrentDate();
            mProjectItem.updateDate = DateUtil.getCurrentDate();
            m_singleController.db_insertSingleProject(mProjectItem);
            m_mindView.init(mProjectItem, m_ideaListener);
        }
        else if (Constants.LAUNCH_FROM_PROJECT_LIST == launchMode) {
            mProjectItem = (SingleProjectItem)intent.getSerializableExtra(Constants.TIDY_UP_LAUNCH_EXTRA);
            if (null != mProjectItem) {
                List<IdeaItem> topItems = m_singleController.db_getIdeas(mProjectItem.projectId, -1L);
                if (null != topItems && topItems.size() > 6) {
                    m_cardsIV.setVisibility(View.VISIBLE);
                }
                m_mindView.init(mProjectItem, topItems, m_ideaListener);
            }
        }
        m_nameTV.setHead(mProjectItem.projectName);
        // Drag listeners are attached only after mProjectItem is set, because every drop handler
        // writes its status.
        m_ideaLV.setOnDragListener(m_listListener);
        m_mindView.setOnDragListener(m_eventListener);
        m_trashView.setOnDragListener(m_trashListener);
        // The tutorial is shown once, and the flag is saved before it is shown. It is posted to
        // the root view so the window's visible frame is known, and that frame's top edge is
        // passed on as the status bar height.
        if (!NMIDeaReference.instance().tutorialTidyUpLaunched()) {
            NMIDeaReference.instance().setTutorialTidyUpLaunched(true);
            m_windowManager = TutorialPopupWindowManager.getInstance(this);
            m_rootView.post(new Runnable() {
                @Override
                public void run() {
                    Rect rectangle = new Rect();
                    Window window = getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                    int statusBarHeight = rectangle.top;
                    m_windowManager.setTutorialView(new TidyUpTutorialView(TidyUpActivity.this, statusBarHeight));
                    m_windowManager.showPopupWindow(m_rootView);
                }
            });
        }
    }

    private void initViews() {
        // The adapter starts with the record ideas, shown in a horizontal list with dividers.
        m_adapter = new IdeaTidyUpListAdapter(this, m_singleController.db_getRecordIdeas());
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, manager.getOrientation());
        m_ideaLV.setLayoutManager(manager);
        m_ideaLV.addItemDecoration(itemDecoration);
        m_ideaLV.setAdapter(m_adapter);
        m_adapter.setClickListener(m_listClickListener);
        // Place the cards button below the circle once the mind view has been measured
        m_mindView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                m_mindView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // topMargin is half the height, plus half the width, minus 90dp. For example, a
                // view 800 high and 1000 wide at density 2 gives 400 + 500 - 180 = 720. The
                // listener removes itself so this runs only for the first layout.
                int radius = m_mindView.getHeight()/2;
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)m_cardsIV.getLayoutParams();
                int width = m_mindView.getWidth() / 2;
                lParams.topMargin = radius + width - WindowUtils.dip2px(TidyUpActivity.this, 90.0f);
            }
        });
        m_inputView.setInputListener(this);
        m_voiceView.setVoiceListener(new IDeaVoiceView.VoiceListener() {
            @Override
            public void onVoiceEnd(String result) {
                // Recognised speech is placed in the keyboard input rather than added directly, so
                // it still goes through onSendClicked. On error a toast appears only when offline,
                // and the empty keyboard opens either way.
                switchKeyboardMode(result);
            }

            @Override
            public void onVoiceError() {
                if (!mIsNetworkConnected) {
                    Toast.makeText(TidyUpActivity.this, "语音录入失败，请检查您的网络连接", Toast.LENGTH_SHORT).show();
                }
                switchKeyboardMode("");
            }
        });
    }

    @Override
    protected void updateCurrentLevel() {
        // leaveChild returns the id of the level being returned to, and -1 means the top. At the
        // top mCanExit is set and the header shows the project name. Otherwise the header shows
        // the parent idea. The children are then queried with that id, and -1 gives the top-level
        // ideas as in onCreate.
        long parentId = m_mindView.leaveChild();
        if (-1L == parentId) {
            mCanExit = true;
        }
        List<IdeaItem> children = m_singleController.db_getIdeas(mProjectItem.projectId, parentId);
        if (!mCanExit) {
            IdeaItem ideaItem = m_singleController.db_getIdeaById(parentId);
            m_nameTV.setContent(ideaItem.type, ideaItem.content);
        }
        else {
            m_nameTV.setHead(mProjectItem.projectName);
        }
        m_mindView.updateLeaveChild(children);
    }

    @Override
    protected boolean hideInputView() {
        // Returns whether the input view was actually hidden, so the caller can tell if the back
        // press was used up.
        boolean gone = false;
        if (m_inputView.getVisibility() == View.VISIBLE) {
            m_inputView.setVisibility(View.GONE);
            gone = true;
        }
        return gone;
    }

    @Override
    public void onSendClicked(boolean isEdit, String content) {
        // The edit path relies on the card tag set by onCardsDoubleClicked. It reloads the idea
        // from the database, updates the content, refreshes the card and the list, then saves the
        // idea. Any other send goes to addTextIdea.
        if (isEdit) {
            Object cardObj = m_inputView.getTag();
            if (null != cardObj && cardObj instanceof IDeaCardView) {
                IDeaCardView cardView = (IDeaCardView)cardObj;
                TagInfo tagInfo = (TagInfo)cardView.getTag();
                IdeaItem ideaItem = m_singleController.db_getIdeaById(tagInfo.id);
                ideaItem.status = IDeaStatus.MODIFY;
                ideaItem.content = content;
                cardView.setContent(ideaItem.type, content);
                m_adapter.notifyDataSetChanged();
                mProjectItem.status = IDeaStatus.MODIFY;
                m_singleController.db_updateIdea(ideaItem);
            }
        }
        else {
            addTextIdea(content);
        }
    }

    @Override
    public void onPhotoPickClicked(boolean fromGallery) {
        if (fromGallery) {
            choosePhoto();
        }
        else {
            takePhoto();
        }
    }

    @Override
    public void onVoiceClicked() {
        // Runtime audio permission is only requested from Android M on. Voice mode starts only
        // when startAudioPermission returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || startAudioPermission()) {
            switchVoiceMode(IDeaVoiceView.VOICE_MODE_START);
        }
    }

    @Override
    protected void loadFromPath(String imagePath) {
        // A picked or captured photo becomes a LOCAL_IMAGE idea whose id is the current time in
        // milliseconds. It is written to the database only if addChild accepts it at the chosen
        // slot.
        IdeaItem ideaItem = new IdeaItem();
        ideaItem.id = System.currentTimeMillis();
        ideaItem.content = imagePath;
        ideaItem.createDate = DateUtil.getCurrentDate();
        ideaItem.type = IdeaItem.IdeaType.LOCAL_IMAGE;
        if (m_mindView.addChild(ideaItem, m_addIndex)) {
            mProjectItem.status = IDeaStatus.MODIFY;
            m_singleController.db_insertIdea(ideaItem);
        }
        // As for text, each plus click adds at most one idea.
        m_addIndex = -1;
    }

    /**
     * Dispatches by the clicked view's id. The tool button toggles the paper and map buttons
     * together, and its icon reflects the open state.
     */
    public void onTidyUpClicked(View v) {
        switch (v.getId()) {
            case R.id.backITV:
                exit();
                break;
            case R.id.doneITV:
                done();
                break;
            case R.id.toolLL:
                if (m_paperIV.getVisibility() == View.VISIBLE) {
                    m_toolIV.setImageResource(R.mipmap.btn_doc_tool);
                    m_paperIV.setVisibility(View.GONE);
                    m_mapIV.setVisibility(View.GONE);
                }
                else {
                    m_toolIV.setImageResource(R.mipmap.btn_doc_tool_opened);
                    m_paperIV.setVisibility(View.VISIBLE);
                    m_mapIV.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.trashLL:
                PopoverView pv = new PopoverView(this, R.layout.view_delete_pop_up);
                // The trash hint popover is ten 12sp characters wide plus 10dp, and 14sp plus 10dp
                // high. At a scale of 2 that is 260 by 48 pixels.
                int width = WindowUtils.sp2px(this, 12.0f);
                int height = WindowUtils.sp2px(this, 14.0f) + WindowUtils.dip2px(this, 10.0f);
                pv.setContentSizeForViewInPopover(new Point(width * 10 + WindowUtils.dip2px(this, 10.0f), height));
                pv.setContent("将卡片拖动至此处删除");
                pv.showPopoverFromRectInViewGroup(m_rootView, PopoverView.getFrameForView(v), 2, true);
                break;
            case R.id.paperITV:
            case R.id.ideaMapView:
                // The paper and mind map screens both receive the project's id, name and update
                // date.
                Intent intent = new Intent(this, (v.getId() == R.id.paperITV ? PaperActivity.class : MindMapActivity.class));
                intent.putExtra(Constants.MINDMAP_LAUNCH_EXTRA, mProjectItem.projectId);
                intent.putExtra(Constants.MINDMAP_LAUNCH_EXTRA_NAME, mProjectItem.projectName);
                intent.putExtra(Constants.MINDMAP_LAUNCH_EXTRA_DATE, mProjectItem.updateDate);
                startActivity(intent);
                break;
            case R.id.ideaNameTV:
                popEditNameDialog();
                break;
        }
    }

    @Override
    public void onNameEdit(String name) {
        // A rename updates the header, marks the project modified and saves the new name.
        mProjectItem.projectName = name;
        m_nameTV.setHead(name);
        mProjectItem.status = IDeaStatus.MODIFY;
        m_singleController.db_updateSingleProject(mProjectItem.projectId, mProjectItem.projectName);
    }

    private void switchKeyboardMode(String content) {
        m_inputView.setVisibility(View.VISIBLE);
        m_inputView.setContent(content);
    }

    private void switchVoiceMode(int mode) {
        m_voiceView.setVisibility(View.VISIBLE);
        m_voiceView.setMode(mode);
    }

    private void addTextIdea(String content) {
        // New text is only added when a plus slot was chosen first, otherwise the send is ignored.
        // The slot is cleared afterwards whether or not addChild succeeded.
        if (-1 != m_addIndex) {
            IdeaItem ideaItem = new IdeaItem();
            ideaItem.id = System.currentTimeMillis();
            ideaItem.content = content;
            ideaItem.createDate = DateUtil.getCurrentDate();
            ideaItem.type = IdeaItem.IdeaType.TEXT;
            if (m_mindView.addChild(ideaItem, m_addIndex)) {
                mProjectItem.status = IDeaStatus.MODIFY;
                m_singleController.db_insertIdea(ideaItem);
            }
            m_addIndex = -1;
        }
    }
}
