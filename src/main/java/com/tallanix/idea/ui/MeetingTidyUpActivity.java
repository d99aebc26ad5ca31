/*
 * Runs the meeting tidy-up screen. It loads a meeting's document from the local database or from
 * the server, puts the current level's idea cards on a circular layout, and lists the record ideas
 * not yet placed in a horizontal strip. A manager can drag cards between the strip, the circle and
 * the trash, add text or photo ideas at a plus slot, edit text cards, rename the document and
 * replace the server copy. Drag handlers share m_dragOutSideIndex to know whether a drag began in
 * the strip, and add paths share m_addIndex for the chosen plus slot. Loading runs as a chain of
 * Handler callbacks, fetchServerDoc then fetchMeetingCard or pullTagMessages and createDoc, and
 * each chain ends in initProjectInfo.
 */
package com.tallanix.idea.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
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
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.database.IDeaSingleDBController;
import com.tallanix.idea.model.DataModel;
import com.tallanix.idea.model.MeetingModel;
import com.tallanix.idea.ui.adapter.IdeaTidyUpListAdapter;
import com.tallanix.idea.ui.interfaces.IdeaDragEventListener;
import com.tallanix.idea.utils.DateUtil;
import com.tallanix.idea.utils.WindowUtils;
import com.tallanix.idea.utils.circle.TagInfo;
import com.tallanix.idea.utils.sync.LocalSyncTools;
import com.tallanix.idea.utils.sync.RequestBodyHelper;
import com.tallanix.idea.widgets.IDeaCardView;
import com.tallanix.idea.widgets.IDeaCenterView;
import com.tallanix.idea.widgets.IDeaCircleLayout;
import com.tallanix.idea.widgets.IDeaInputView;
import com.tallanix.idea.widgets.IDeaVoiceView;
import com.tallanix.idea.widgets.ImageTextView;
import com.tallanix.idea.widgets.popover.PopoverView;

import java.util.List;

/**
 * @desc 会议整理界面
 */
public class MeetingTidyUpActivity extends TidyUpCommonActivity implements IDeaInputView.InputListener {
    /**
     * Circle of cards for the current level. For managers it is also the drop target that places
     * strip ideas or nests one card under another.
     */
    @BindView(R.id.ideaMindView)
    IDeaCircleLayout m_mindView;
    @BindView(R.id.ideaNameTV)
    IDeaCenterView m_nameTV;
    /**
     * Button made visible when the top level has more than six ideas or when the circle reports
     * it. Its top margin is set once after the first layout.
     */
    @BindView(R.id.ideaCardsIV)
    View m_cardsIV;
    @BindView(R.id.ideaCircleRL)
    View m_circleRL;
    /**
     * Horizontal strip of record ideas not yet on the circle. For managers it is the drop target
     * that sends a circle card back to the strip.
     */
    @BindView(R.id.ideaLV)
    RecyclerView m_ideaLV;
    @BindView(R.id.ideaMapView)
    ImageTextView m_mapIV;
    @BindView(R.id.ideaInputView)
    IDeaInputView m_inputView;
    @BindView(R.id.ideaVoiceView)
    IDeaVoiceView m_voiceView;
    @BindView(R.id.rootView)
    RelativeLayout m_rootView;
    @BindView(R.id.paperITV)
    ImageTextView m_paperIV;
    @BindView(R.id.historyITV)
    ImageTextView m_historyIV;
    @BindView(R.id.backITV)
    ImageTextView m_backIV;
    /**
     * Drop target that deletes. Its image switches among the start, enter and idle icons as a drag
     * begins, hovers and ends.
     */
    @BindView(R.id.trashIV)
    ImageView m_trashView;
    @BindView(R.id.toolITV)
    ImageView m_toolIV;
    /**
     * Visible only to managers; tapping it replaces the server document through uploadToServer.
     */
    @BindView(R.id.doneITV)
    ImageTextView m_doneIV;

    private IdeaTidyUpListAdapter m_adapter;
    /**
     * Adapter position of a strip card being dragged, or -1 when the drag began on the circle.
     * Each drop handler restores that item's alpha and resets this to -1, so stale values do not
     * leak into the next drag.
     */
    private int m_dragOutSideIndex = -1;
    /**
     * Plus slot chosen through onPlusClicked, or -1 when no add is pending. addTextIdea ignores
     * input while it is -1, and both add paths reset it after one attempt.
     */
    private int m_addIndex = -1;
    private String mMeetingName;
    /**
     * Read from the intent and false when absent. It decides whether drag targets, strip clicks,
     * card editing, renaming and the done button are active, and whether a local copy is used
     * without asking the server.
     */
    private boolean m_isManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_tidyup);
        ButterKnife.bind(this);

        // Without a meeting id nothing can be loaded, so the screen finishes before any view
        // setup.
        String meetingId = getIntent().getStringExtra(Constants.MEETING_ID_EXTRA);
        mMeetingName = getIntent().getStringExtra(Constants.MEETING_NAME_EXTRA);
        m_isManager = getIntent().getBooleanExtra(Constants.MEETING_IS_MANAGER_EXTRA, false);

        m_singleController = IDeaSingleDBController.instance(this, Constants.DB_NAME);
        if (TextUtils.isEmpty(meetingId)) {
            finish();
        } else {
            initViews();
            mProjectItem = m_singleController.db_getSingleProject(meetingId);
            // A non-manager always fetches the server copy, even when a local one exists. A
            // manager fetches only when no local project is stored for this meeting id.
            if (mProjectItem == null || !m_isManager) {
                fetchServerDoc(meetingId);
            } else {
                initProjectInfo();
            }
        }
    }

    /**
     * Needs mProjectItem to be set. Top-level ideas are those whose parent id equals the project
     * id, and seven or more of them reveal the cards button, while six or fewer leave it as it is.
     */
    private void initProjectInfo() {
        m_nameTV.setHead(mProjectItem.projectName);
        // 找到最顶层
        List<IdeaItem> topIdeas = m_singleController.db_getIdeas(mProjectItem.projectId, mProjectItem.projectId);
        if (topIdeas != null && topIdeas.size() > 6) {
            m_cardsIV.setVisibility(View.VISIBLE);
        }
        // The circle gets the project id as its top-level parent, which updateCurrentLevel later
        // compares against to detect the top.
        m_mindView.setTopLevelParentId(mProjectItem.projectId);
        m_mindView.init(mProjectItem, topIdeas, m_ideaListener);
        // The strip's ideas are queried by both the local project id and the server meeting id
        // pid.
        m_adapter = new IdeaTidyUpListAdapter(this,
                m_singleController.db_getRecordIdeas(mProjectItem.projectId, mProjectItem.pid));
        m_ideaLV.setAdapter(m_adapter);
        // Without this listener, non-managers get neither the text popover nor the image viewer
        // from the strip, and cannot long-press to drag.
        if (m_isManager) { m_adapter.setClickListener(m_listClickListener); }
    }


    /**
     * Runs before mProjectItem is loaded, so none of the listeners set here may touch it until a
     * user action fires.
     */
    private void initViews() {
        m_doneIV.setVisibility(m_isManager ? View.VISIBLE : View.GONE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, layoutManager.getOrientation());
        m_ideaLV.setLayoutManager(layoutManager);
        m_ideaLV.addItemDecoration(itemDecoration);
        // A null listener for non-managers disables dropping on all three targets.
        m_ideaLV.setOnDragListener(m_isManager ? m_listListener : null);
        m_mindView.setOnDragListener(m_isManager ? m_eventListener : null);
        m_trashView.setOnDragListener(m_isManager ? m_trashListener : null);
        // The listener removes itself on its first call, so the margin is computed once, after the
        // circle has a real size; before layout, getWidth and getHeight return 0.
        m_mindView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                m_mindView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int centerY = m_mindView.getHeight() / 2;
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m_cardsIV.getLayoutParams();
                int width = m_mindView.getWidth();
                // For a circle 1080 px wide and 1400 px high, centerY is 700 and the top margin is
                // 540 + 700 minus 90 dp in pixels.
                lp.topMargin = width / 2 + centerY - WindowUtils.dip2px(MeetingTidyUpActivity.this, 90.0F);
            }
        });
        m_inputView.setInputListener(this);
        m_voiceView.setVoiceListener(new IDeaVoiceView.VoiceListener() {
            @Override
            public void onVoiceEnd(String result) {
                // Recognised speech is placed in the keyboard input for review; sending it then
                // goes through onSendClicked like typed text.
                switchKeyboardMode(result);
            }


            @Override
            public void onVoiceError() {
                // The toast appears only when offline, but the empty input view is reopened in
                // every error case.
                if (!mIsNetworkConnected) {
                    Toast.makeText(MeetingTidyUpActivity.this, "语音录入失败，请检查您的网络连接", Toast.LENGTH_SHORT).show();
                }

                switchKeyboardMode("");
            }

        });
    }


    /**
     * Builds a local-image idea from the picked or captured photo path, with the current time in
     * milliseconds as its id, and attaches it to the chosen plus slot.
     */
    @Override
    protected void loadFromPath(String imagePath) {
        IdeaItem item = new IdeaItem();
        item.id = System.currentTimeMillis();
        item.content = imagePath;
        item.createDate = DateUtil.getCurrentDate();
        item.type = IdeaItem.IdeaType.LOCAL_IMAGE;
        item.projectId = mProjectItem.pid;
        // The idea is stored only when the circle accepts it at m_addIndex, so a rejected add
        // leaves the database untouched.
        if (m_mindView.addChild(item, m_addIndex)) {
            m_singleController.db_insertIdea(item);
        }
        // As for text, each plus click adds at most one idea.
        m_addIndex = -1;
    }

    /**
     * Back handling has three steps: an open input view is closed first. At the top level, a save
     * prompt appears only when syncing is needed and the project changed; otherwise an exit prompt
     * appears. Inside a child level, back moves up one level.
     */
    @Override
    protected void exit() {
        if (!hideInputView()) {
            if (mCanExit) {
                if (needSync() && mProjectItem.status != IDeaStatus.NO_CHANGE) {
                    popSaveDialog(mProjectItem);
                } else {
                    popExitDialog();
                }
            } else {
                updateCurrentLevel();
            }
        }
    }

    /**
     * Dispatches taps on the tool bar views by view id; an id with no case does nothing.
     */
    public void onTidyUpClicked(View view) {
        switch (view.getId()) {
            case R.id.backITV:
                exit();
                break;
            case R.id.doneITV:
                // 点击上传
                uploadToServer();
                break;
            case R.id.toolLL:
                // Paper, map and history buttons follow the paper button's visibility as one
                // group, and the tool icon swaps between the closed and opened images.
                if (m_paperIV.getVisibility() == View.VISIBLE) {
                    m_toolIV.setImageResource(R.mipmap.btn_doc_tool);
                    m_paperIV.setVisibility(View.GONE);
                    m_mapIV.setVisibility(View.GONE);
                    m_historyIV.setVisibility(View.GONE);
                } else {
                    m_toolIV.setImageResource(R.mipmap.btn_doc_tool_opened);
                    m_paperIV.setVisibility(View.VISIBLE);
                    m_mapIV.setVisibility(View.VISIBLE);
                    m_historyIV.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.trashLL:
                PopoverView popoverView = new PopoverView(this, R.layout.view_delete_pop_up);
                // The hint popover is sized for about ten 12 sp characters plus 10 dp wide and one
                // 14 sp line plus 10 dp high. If 12 sp is 36 px, 14 sp is 42 px and 10 dp is 30
                // px, that gives 390 by 72 px.
                int scale = WindowUtils.sp2px(this, 12.0F);
                popoverView.setContentSizeForViewInPopover(new Point(scale * 10 + WindowUtils.dip2px(this, 10.0F), WindowUtils.sp2px(this, 14.0F) + WindowUtils.dip2px(this, 10.0F)));
                popoverView.setContent("将卡片拖动至此处删除");
                popoverView.showPopoverFromRectInViewGroup(m_rootView, PopoverView.getFrameForView(view),
                        2, true);
                break;

            case R.id.historyITV:
                // 点击查看历史记录
                Intent historyIntent = new Intent(this, MeetingChatHistoryActivity.class);
                // History is keyed by the server meeting id pid, while the paper and map screens
                // below get the local projectId.
                historyIntent.putExtra(Constants.MEETING_ID_EXTRA, mProjectItem.pid);
                startActivity(historyIntent);
                break;


            case R.id.paperITV:
            case R.id.ideaMapView:
                // Paper and mind map share the same extras and differ only in the target activity.
                Intent intent = new Intent(this, view.getId() == R.id.paperITV ? PaperActivity.class : MindMapActivity.class);
                intent.putExtra(Constants.MINDMAP_LAUNCH_EXTRA, mProjectItem.projectId);
                intent.putExtra(Constants.MINDMAP_LAUNCH_EXTRA_IS_MEETING, true);
                intent.putExtra(Constants.MINDMAP_LAUNCH_EXTRA_NAME, mProjectItem.projectName);
                intent.putExtra(Constants.MINDMAP_LAUNCH_EXTRA_DATE, mProjectItem.updateDate);
                startActivity(intent);
                break;
            case R.id.ideaNameTV:
                // For non-managers, a tap on the name does nothing.
                if (m_isManager) { popEditNameDialog(); }
                break;
        }
    }

    @Override
    public void onNameEdit(String name) {
        mProjectItem.projectName = name;
        m_nameTV.setHead(mProjectItem.projectName);
        mProjectItem.status = IDeaStatus.MODIFY;
        m_singleController.db_updateSingleProject(mProjectItem.projectId, mProjectItem.projectName);
    }

    /**
     * boolean isEdit为true的时候为输入编辑，反之则为文本输入
     */
    @Override
    public void onSendClicked(boolean isEdit, String content) {
        // In edit mode the card being edited comes from the input view's tag, which
        // onCardsDoubleClicked sets.
        if (isEdit) {
            // If the tag is missing or is not a card, the edited text is dropped without any
            // change.
            Object tagObject = m_inputView.getTag();
            if (tagObject != null && tagObject instanceof IDeaCardView) {
                IDeaCardView child = (IDeaCardView) tagObject;
                TagInfo tag = (TagInfo) child.getTag();
                IdeaItem item = m_singleController.db_getIdeaById(tag.id);
                item.status = IDeaStatus.MODIFY;
                item.content = content;
                child.setContent(item.type, content);
                m_adapter.notifyDataSetChanged();
                m_singleController.db_updateIdea(item);
            }
        } else {
            // New text becomes an idea only if a plus slot was chosen first; see addTextIdea.
            addTextIdea(content);
        }
    }

    @Override
    public void onPhotoPickClicked(boolean isFromGallery) {
        if (isFromGallery) {
            choosePhoto();
        } else {
            takePhoto();
        }
    }

    @Override
    public void onVoiceClicked() {
        // Below Android M no runtime audio permission is needed. Otherwise voice starts only when
        // startAudioPermission returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || startAudioPermission()) {
            switchVoiceMode(IDeaVoiceView.VOICE_MODE_START);
        }
    }


    /**
     * Handles drops on the trash. A strip idea is deleted locally and then on the server, and a
     * circle card is deleted locally and removed from the circle.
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
            // The dragged strip item was faded at drag start, so its alpha is restored before the
            // deletion changes the list.
            if (-1 != m_dragOutSideIndex) {
                m_adapter.updateViewAlpha(m_dragOutSideIndex);
                m_dragOutSideIndex = -1;
            }
            m_mindView.resetAlpha();
            m_trashView.setImageResource(R.mipmap.btn_doc_delete);
            Intent intent = item.getIntent();
            // Strip drags carry their adapter position; circle drags put -1 here, which picks the
            // branch.
            int position = intent.getIntExtra("EXTRA_POSITION", -1);
            if (-1 != position) {
                final IdeaItem ideaItem = m_adapter.getItem(position);
                m_adapter.deleteItem(ideaItem);
                m_adapter.notifyDataSetChanged();
                // db_deleteIDea runs first. db_realDeleteIDea runs only when syncing is needed and
                // the server confirms the deletion, so a failed send leaves the first-stage record
                // in place.
                m_singleController.db_deleteIDea(ideaItem.localProjectId, ideaItem.id);

                if (needSync()) {
                    mSyncTool.deleteRecordIDea(ideaItem, new LocalSyncTools.OnDataSendListener() {
                        @Override
                        public void onDataSend(boolean success) {
                            if (success) {
                                m_singleController.db_realDeleteIDea(ideaItem.localProjectId, ideaItem.id);
                            }
                        }
                    });
                }
            } else {
                // A circle card is found by its id, its index and its angle on the ring, all
                // packed into the drag intent by onCardsLongClicked.
                long id = intent.getLongExtra("EXTRA_CARD_ID", -1L);
                int index = intent.getIntExtra("EXTRA_CARD_INDEX", -1);
                double degree = intent.getDoubleExtra("EXTRA_CHILD_DEGREE", 0.0);
                mProjectItem.status = IDeaStatus.MODIFY;
                m_singleController.db_deleteIDea(mProjectItem.projectId, id);
                m_mindView.removeChild(index, id, degree);
            }
        }
    };

    /**
     * Handles drops on the strip. Only a card dragged from the circle changes data; a strip card
     * dropped back on the strip just has its alpha restored.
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
            // A drop with no card id, or one from a strip drag, only restores the faded strip
            // item.
            if (-1L == id || m_dragOutSideIndex != -1) {
                m_adapter.updateViewAlpha(m_dragOutSideIndex);
                m_dragOutSideIndex = -1;
            } else {
                int index = intent.getIntExtra("EXTRA_CARD_INDEX", -1);
                double degree = intent.getDoubleExtra("EXTRA_CHILD_DEGREE", 0.0);
                mProjectItem.status = IDeaStatus.MODIFY;
                // The form of the update with true and parent -1 detaches the idea from the
                // circle. The strip is then reloaded from the database so the card appears there.
                m_singleController.db_updateIdea(true, id, -1L, mProjectItem.projectId);
                m_mindView.removeChild(index, id, degree);
                // If the reload returns no ideas, the adapter keeps its current items and is only
                // refreshed.
                List<IdeaItem> ideas = m_singleController.db_getRecordIdeas(mProjectItem.projectId, mProjectItem.pid);
                if (ideas != null && !ideas.isEmpty()) {
                    m_adapter.setItems(ideas);
                }
                m_adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Handles drops on the circle. A strip idea is placed at a plus slot or under a card, and a
     * circle card can be nested under another card.
     */
    private IdeaDragEventListener m_eventListener = new IdeaDragEventListener() {
        // The last drag position is kept because the drop callback receives only the clip data,
        // not coordinates.
        private float locationX;
        private float locationY;

        @Override
        public void onDragStart() {
            m_trashView.setImageResource(R.mipmap.btn_delete_start);
        }

        @Override
        public void onDragLocation(View v, long id, float x, float y) {
            locationX = x;
            locationY = y;
            // Plus slots are highlighted only for strip drags, since only those can fill a slot; a
            // card under the pointer is scaled to 1.2 in either case, otherwise all views return
            // to normal.
            int plusIndex = m_mindView.inPlus((int) x, (int) y);
            int cardIndex = m_mindView.inCard(id, (int) x, (int) y);
            if (-1 != m_dragOutSideIndex && -1 != plusIndex) {
                m_mindView.animateView(plusIndex, 1.2F);
            } else if (-1 != cardIndex) {
                m_mindView.animateView(cardIndex, 1.2F);
            } else {
                m_mindView.animateViewToNormal();
            }
        }

        @Override
        public void onDragDrop(ClipData.Item item) {
            if (-1 != m_dragOutSideIndex) {
                m_adapter.updateViewAlpha(m_dragOutSideIndex);
                m_dragOutSideIndex = -1;
            }

            m_mindView.resetAlpha();
            m_trashView.setImageResource(R.mipmap.btn_doc_delete);
            m_mindView.animateViewToNormal();
            Intent intent = item.getIntent();
            int position = intent.getIntExtra("EXTRA_POSITION", -1);

            // A strip idea is tried first as a direct add at the drop point, then as a child of
            // the card under it. If both fail, its strip item is unfaded and it stays in the list.
            if (-1 != position) {
                IdeaItem ideaItem = m_adapter.getItem(position);
                // On success the idea is saved as MODIFY and removed from the strip by index, so
                // the same idea is never shown in both places.
                if (m_mindView.addChild(ideaItem, (int) locationX, (int) locationY)) {
                    ideaItem.status = IDeaStatus.MODIFY;
                    mProjectItem.status = IDeaStatus.MODIFY;
                    m_singleController.db_updateIdea(ideaItem);

                    m_adapter.deleteItemByIndex(position);
                    m_adapter.notifyDataSetChanged();

                } else {
                    // insertChild returns the new parent's local id, or -1 when no card lies under
                    // the drop point.
                    long localParentId = m_mindView.insertChild(ideaItem.id, (int) locationX, (int) locationY);
                    if (-1L != localParentId) {
                        mProjectItem.status = IDeaStatus.MODIFY;
                        m_singleController.db_updateIdea(false, ideaItem.id, localParentId, mProjectItem.projectId);
                        m_adapter.deleteItemByIndex(position);
                        m_adapter.notifyDataSetChanged();
                    } else {
                        m_adapter.updateViewAlpha(position);
                    }
                }
            } else {
                long id = intent.getLongExtra("EXTRA_CARD_ID", -1L);
                int index = intent.getIntExtra("EXTRA_CARD_INDEX", -1);
                double degree = intent.getDoubleExtra("EXTRA_CHILD_DEGREE", 0.0);
                // A circle card dropped on another card moves under it and leaves the current
                // ring; dropped elsewhere, nothing changes.
                long localParentId = m_mindView.insertChild(id, (int) locationX, (int) locationY);
                if (-1L != localParentId) {
                    mProjectItem.status = IDeaStatus.MODIFY;
                    m_singleController.db_updateIdea(false, id, localParentId, mProjectItem.projectId);
                    m_mindView.removeChild(index, id, degree);
                }
            }
        }
    };

    /**
     * Opens the input view with preset text; an empty string starts a fresh entry.
     */
    private void switchKeyboardMode(String content) {
        m_inputView.setVisibility(View.VISIBLE);
        m_inputView.setContent(content);
    }

    private void switchVoiceMode(int state) {
        m_voiceView.setVisibility(View.VISIBLE);
        m_voiceView.setMode(state);
    }

    /**
     * Builds a text idea the same way loadFromPath builds an image idea, with the current time in
     * milliseconds as its id and the meeting pid as its project id.
     */
    private void addTextIdea(String content) {
        // With no plus slot chosen, the text is ignored.
        if (-1 != m_addIndex) {
            IdeaItem item = new IdeaItem();
            item.id = System.currentTimeMillis();
            item.content = content;
            item.createDate = DateUtil.getCurrentDate();
            item.type = IdeaItem.IdeaType.TEXT;
            item.projectId = mProjectItem.pid;
            if (m_mindView.addChild(item, m_addIndex)) {
                m_singleController.db_insertIdea(item);
            }
            // Reset even when the circle rejects the idea, so each plus tap yields at most one add
            // attempt.
            m_addIndex = -1;
        }
    }


    /**
     * Callbacks from the circle for card clicks, long presses, the cards button and plus slots.
     */
    private IDeaCircleLayout.OnIDeaListener m_ideaListener = new IDeaCircleLayout.OnIDeaListener() {

        @Override
        public void onCardsDoubleClicked(View view) {
            IDeaCardView child = (IDeaCardView) view;
            // Type 2 is text and opens the editor, for the manager only. Any other type is treated
            // as an image and shown full screen.
            if (child.getType() != IdeaItem.IdeaType.TEXT) {
                Intent intent = new Intent(MeetingTidyUpActivity.this, ImageShowActivity.class);
                intent.putExtra("Image_URL", child.getContent());
                startActivity(intent);
            } else if (m_isManager) {
                m_inputView.setTag(child);
                m_inputView.setVisibility(View.VISIBLE);
                m_inputView.launchEdit(child.getContent());
            }
        }


        @Override
        public void onCardsSingleClicked(View view) {
            // Entering a child level makes back move up a level instead of exiting, and the header
            // shows the tapped card's content.
            mCanExit = false;
            TagInfo info = (TagInfo) view.getTag();
            List<IdeaItem> items = m_singleController.db_getIdeas(mProjectItem.projectId, info.id);
            IdeaItem item = m_singleController.db_getIdeaById(info.id);
            m_mindView.enterChild(info.id, items);
            m_backIV.setVisibility(View.VISIBLE);
            m_nameTV.setContent(item.type, item.content);
        }

        @Override
        public boolean onCardsLongClicked(View view) {
            // Returns true only when a drag was started, which happens only for managers.
            boolean canDrag;
            if (m_isManager) {
                TagInfo info = (TagInfo) view.getTag();
                ClipData.Item item;
                String[] clipDescription = new String[]{ClipDescription.MIMETYPE_TEXT_INTENT};
                Intent intent = new Intent();
                // Position -1 marks the drag as coming from the circle, and m_dragOutSideIndex is
                // cleared so no strip item is restored by mistake.
                intent.putExtra("EXTRA_POSITION", -1);
                intent.putExtra("EXTRA_CARD_ID", info.id);
                intent.putExtra("EXTRA_CARD_INDEX", info.index);
                intent.putExtra("EXTRA_CHILD_DEGREE", info.degree);
                m_dragOutSideIndex = -1;
                item = new ClipData.Item(intent);
                ClipData dragData = new ClipData(String.valueOf(info.id), clipDescription, item);
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view) {
                    @Override
                    public void onDrawShadow(Canvas canvas) {
                        // The card is drawn at half size in the shadow; a 200 by 200 px card draws
                        // as 100 by 100 px.
                        canvas.scale(0.5f, 0.5f);
                        super.onDrawShadow(canvas);
                    }
                };

                view.startDrag(dragData, shadowBuilder, view, 0);
                // The source card is faded to 0.1 during the drag; the drop handlers restore it
                // through resetAlpha.
                view.setAlpha(0.1f);
                canDrag = true;
            } else {
                canDrag = false;
            }
            return canDrag;
        }


        @Override
        public void onCardsViewVisibilityChanged(boolean isVisible) {
            // The cards button simply follows the visibility the circle reports.
            m_cardsIV.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }


        @Override
        public void onPlusClicked(int index) {
            // Only managers can add, and the chosen slot is remembered for the next send or photo.
            if (m_isManager) {
                m_addIndex = index;
                switchKeyboardMode("");
            }
        }

    };

    /**
     * Click and long-press handling for strip items, installed only for managers.
     */
    private IdeaTidyUpListAdapter.ClickListener m_listClickListener = new IdeaTidyUpListAdapter.ClickListener() {

        @Override
        public void onClickListener(View view, IdeaItem item) {
            if (item.type == IdeaItem.IdeaType.TEXT) {
                // The text popover is half the circle's width and a quarter of it high; a 1080 px
                // circle gives 540 by 270 px.
                int width = m_mindView.getWidth() / 2;
                int height = width / 2;
                PopoverView popoverView = new PopoverView(MeetingTidyUpActivity.this, R.layout.view_pop_up);
                popoverView.setContentSizeForViewInPopover(new Point(width, height));
                popoverView.setContent(item.content);
                popoverView.showPopoverFromRectInViewGroup(m_rootView, PopoverView.getFrameForView(view),
                        2, true);
            } else {
                Intent intent = new Intent(MeetingTidyUpActivity.this, ImageShowActivity.class);
                intent.putExtra("Image_URL", item.content);
                startActivity(intent);
            }
        }

        @Override
        public boolean onLongClickListener(View view, int position) {
            boolean canDrag;
            if (m_isManager) {
                ClipData.Item item;
                String[] clipDescription = new String[]{ClipDescription.MIMETYPE_TEXT_INTENT};
                Intent intent = new Intent();
                // Strip drags carry both the card id and the adapter position, so the trash and
                // circle handlers can take the position branch.
                intent.putExtra("EXTRA_CARD_ID", m_adapter.getItem(position).id);
                intent.putExtra("EXTRA_POSITION", position);
                // Recording the position enables plus-slot highlighting and tells every drop
                // target which strip item to restore.
                m_dragOutSideIndex = position;
                item = new ClipData.Item(intent);
                ClipData dragData = new ClipData(String.valueOf(position), clipDescription, item);
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view) {
                    @Override
                    public void onDrawShadow(Canvas canvas) {
                        canvas.scale(0.5f, 0.5f);
                        super.onDrawShadow(canvas);
                    }
                };
                view.startDrag(dragData, shadowBuilder, view, 0);
                view.setAlpha(0.1f);

                canDrag = true;

            } else {
                canDrag = false;
            }
            return canDrag;
        }
    };

    /**
     * Asks the server for the meeting document, and the Handler handles four outcomes. A returned
     * document replaces the local copy and its cards are fetched. With no document, a manager gets
     * a new local project that is filled from tags and uploaded, while a non-manager is told to
     * wait and the screen closes. A failed request falls back to the local copy.
     */
    private void fetchServerDoc(final String meetingId) {
        showLoading();
        DataModel.fetchMeetingDoc(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    SingleProjectItem projectItem = (SingleProjectItem) msg.obj;
                    if (projectItem != null) {
                        // 有服务下来的doc
                        if (mProjectItem != null) {
                            // The old local project and all of its ideas are removed before the
                            // server copy is inserted, so the meeting is not stored twice.
                            m_singleController.db_realDeleteSingleProject(mProjectItem.projectId);
                            m_singleController.db_realDeleteIDea(String.format("local_project_id = '%d'",
                                    mProjectItem.projectId));
                        }
                        mProjectItem = projectItem;
                        m_singleController.db_insertSingleProject(mProjectItem);
                        // 获取卡片
                        fetchMeetingCard(mProjectItem.projectId, mProjectItem.pid);
                    } else {
                        if (m_isManager) {
                            // The new local project uses the current time in milliseconds as its
                            // id and starts as NO_CHANGE under the meeting name from the intent.
                            mProjectItem = new SingleProjectItem();
                            mProjectItem.projectId = System.currentTimeMillis();
                            mProjectItem.pid = meetingId;
                            mProjectItem.status = IDeaStatus.NO_CHANGE;
                            mProjectItem.projectName = mMeetingName;
                            mProjectItem.createDate = DateUtil.getCurrentDate();
                            mProjectItem.updateDate = DateUtil.getCurrentDate();
                            m_singleController.db_insertSingleProject(mProjectItem);
                            // 拉取消息上传至服务器
                            pullTagMessages(true);
                        } else {
                            // The screen closes because a non-manager has nothing to show until a
                            // manager creates the document.
                            hideLoading();
                            Toast.makeText(MeetingTidyUpActivity.this, "当前会议没有生成文档，" +
                                    "请耐心等待管理员进行整理", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                } else {
                    // On a network failure the local copy is shown if one exists. mProjectItem is
                    // null only when no local project was found in onCreate; with nothing to show,
                    // the screen closes.
                    hideLoading();
                    /**
                     * 加载文档失败，显示本地文档
                     */
                    if (mProjectItem != null) {
                        initProjectInfo();
                    } else {
                        finish();
                    }
                }
            }
        }, meetingId);
    }

    /**
     * Uploads the whole local project. On success the pushed versions are recorded and the project
     * is drawn; on failure only the loading indicator is hidden.
     */
    private void createDoc() {
        String requestBody = RequestBodyHelper.generateUploadRequestBody(mProjectItem, m_singleController);
        DataModel.uploadDocs(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    // 上传成功后更新版本号
                    mSyncTool.updateAllPushedVersion(m_singleController);
                    // 上传完毕后 同步记录
                    initProjectInfo();
                }
                // Runs on success and on failure, so the loading indicator never stays up after
                // the upload returns.
                hideLoading();
            }
        }, requestBody);
    }

    /**
     * Fetches the meeting's cards, passing the database controller along. On success the screen is
     * built from the local database; loading is hidden either way.
     */
    private void fetchMeetingCard(long articleId, String meetingId) {
        DataModel.fetchMeetingCards(MeetingTidyUpActivity.this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideLoading();
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    initProjectInfo();
                }
            }
        }, articleId, meetingId, m_singleController);
    }

    /**
     * Pulls the meeting's tag messages for the current project, so mProjectItem must already be
     * set. With needUpload, the chain goes on to createDoc, which hides the loading indicator;
     * otherwise the project is shown at once.
     */
    private void pullTagMessages(final boolean needUpload) {
        MeetingModel.fetchTags(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    // The upload path keeps the loading indicator visible, because createDoc hides
                    // it when the upload returns.
                    if (needUpload) {
                        createDoc();
                    } else {
                        hideLoading();
                        initProjectInfo();
                    }
                } else {
                    hideLoading();
                }
            }
        }, m_singleController, mProjectItem.pid, mProjectItem.projectId);
    }

    /**
     * Returns true only when the input view was open and has now been hidden, so exit consumes
     * that back press.
     */
    @Override
    protected boolean hideInputView() {
        boolean wasVisible;
        if (m_inputView.getVisibility() == View.VISIBLE) {
            m_inputView.setVisibility(View.GONE);
            wasVisible = true;
        } else {
            wasVisible = false;
        }
        return wasVisible;
    }

    @Override
    protected void updateCurrentLevel() {
        // leaveChild returns the parent id of the level being returned to; when that equals the
        // project id, the top level has been reached and back may exit again.
        long parentId = m_mindView.leaveChild();
        // Below the top, the header shows the parent idea's content; at the top, it shows the
        // project name.
        if (mProjectItem.projectId == parentId) {
            mCanExit = true;
        }
        List<IdeaItem> items = m_singleController.db_getIdeas(mProjectItem.projectId, parentId);
        if (!mCanExit) {
            IdeaItem item = m_singleController.db_getIdeaById(parentId);
            m_nameTV.setContent(item.type, item.content);
        } else {
            m_nameTV.setHead(mProjectItem.projectName);
        }
        m_mindView.updateLeaveChild(items);
    }

    @Override
    protected void startCurrentPageSync(SingleProjectItem singleProjectItem) {
        uploadToServer();
    }


    /**
     * Replaces the server document for this meeting id. On success the project is marked
     * unchanged, its stored version is raised by one and the screen closes; on failure the screen
     * stays open and shows no message.
     */
    private void uploadToServer() {
        String requestBody = RequestBodyHelper.generateReplaceMeetingRequestBody(
                mProjectItem.pid, m_singleController);
        DataModel.replaceDoc(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    // With NO_CHANGE set, a later exit skips the save prompt.
                    mProjectItem.status = IDeaStatus.NO_CHANGE;
                    m_singleController.db_updateSingleProject(mProjectItem.projectId, mProjectItem.version + 1);
                    finish();
                }
            }
        }, requestBody, mProjectItem.pid, m_singleController);
    }
}
