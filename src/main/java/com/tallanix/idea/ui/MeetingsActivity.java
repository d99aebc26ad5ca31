/*
 * Lists the user's meetings in a swipeable RecyclerView and reloads them from MeetingModel in
 * every onResume. Each row offers a right-swipe delete button, which sends a delete request and,
 * on success, removes that item from the adapter. Tapping a row opens the chat for an open
 * meeting, or the tidy-up screen for any other meeting, with a manager flag. The top bar's right
 * icon shows a popup that starts the create or join screen. The swipe creator and both listeners
 * are built as field initializers, and they are attached to the list and adapter in onCreate.
 */
package com.tallanix.idea.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.MeetingItem;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.model.MeetingModel;
import com.tallanix.idea.ui.adapter.MeetingListAdapter;
import com.tallanix.idea.utils.WindowUtils;
import com.tallanix.idea.utils.reference.NMIDeaReference;
import com.tallanix.idea.widgets.IDeaMainTopView;
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;

public class MeetingsActivity extends IDeaCommonActivity {

    @BindView(R.id.rootView)
    LinearLayout m_rootView;

    @BindView(R.id.ideaTopbar)
    IDeaMainTopView m_topView;

    @BindView(R.id.ideaMeetingLV)
    SwipeMenuRecyclerView m_meetingLV;

    @BindView(R.id.ideaMeetingTV)
    TextView m_emptyTV;

    /**
     * The menu is created in onCreate after the top-bar listener is set, but that listener reads
     * m_menu only at click time, by which point the menu exists.
     */
    private PopupMenu m_menu;
    /**
     * Both click listeners resolve positions through this adapter, so their positions must match
     * its current item list.
     */
    private MeetingListAdapter mAdapter;

    /**
     * Called for each row view type. It adds one delete item of fixed width to the right-hand menu
     * and leaves the left menu empty.
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            // 60 is passed to WindowUtils.dip2px and the result is used as the button width; the
            // height fills the row.
            int width = WindowUtils.dip2px(MeetingsActivity.this, 60);
            int height = ViewGroup.LayoutParams.MATCH_PARENT;

            SwipeMenuItem deleteItem = new SwipeMenuItem(MeetingsActivity.this)
                    .setBackground(android.R.color.white)
                    .setImage(R.mipmap.icon_delete)
                    .setWidth(width)
                    .setHeight(height);
            swipeRightMenu.addMenuItem(deleteItem);
        }
    };

    /**
     * Only one menu item exists, so every menu click is treated as a delete without checking which
     * item was hit.
     */
    private SwipeMenuItemClickListener mMenuItemClickListener = new SwipeMenuItemClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge) {
            menuBridge.closeMenu();
            final int position = menuBridge.getAdapterPosition();

            // A null item skips the request entirely, so no loading indicator is shown for it.
            final MeetingItem item = mAdapter.getItem(position);
            if (item != null) {
                showLoading();
                // For example, conference_id abc gives the body {"conference_id":"abc"}.
                String body = String.format("{\"conference_id\":\"%s\"}", item.conference_id);
                MeetingModel.deleteMeeting(MeetingsActivity.this, new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        hideLoading();
                        if (msg.arg1 == MobileWebApi.SUCCESS) {
                            // The captured item object is removed rather than the position,
                            // because positions can change while the request is in flight.
                            mAdapter.deleteItem(item);
                        }
                    }
                }, body);
            }
        }
    };
    private SwipeItemClickListener mItemClickListener = new SwipeItemClickListener() {
        @Override
        public void onItemClick(View itemView, int position) {
            MeetingItem item = mAdapter.getItem(position);
            // An open meeting goes to the chat with an empty password extra; any other meeting
            // goes to the tidy-up screen with its start date.
            if (item.isOpen) {
                Intent intent = new Intent(MeetingsActivity.this, MeetingChatActivity.class);
                intent.putExtra(Constants.MEETING_ID_EXTRA, item.conference_id);
                intent.putExtra(Constants.MEETING_NAME_EXTRA, item.conference_name);
                intent.putExtra(Constants.MEETING_PASSWORD_EXTRA, "");
                startActivity(intent);
            } else {
                Intent intent = new Intent(MeetingsActivity.this, MeetingTidyUpActivity.class);
                intent.putExtra(Constants.MEETING_ID_EXTRA, item.conference_id);
                intent.putExtra(Constants.MEETING_NAME_EXTRA, item.conference_name);
                intent.putExtra(Constants.MEETING_DATE_EXTRA, item.start_at);
                String userId = NMIDeaReference.instance().loginUserId();
                // The manager flag is true only when the logged-in user id equals admin_id.
                // loginUserId() must not return null here, because equals is called on it.
                intent.putExtra(Constants.MEETING_IS_MANAGER_EXTRA, userId.equals(item.admin_id));
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meetings);
        ButterKnife.bind(this);

        m_topView.init(R.mipmap.btn_back, R.mipmap.btn_add_doc, R.string.title_meetings);
        m_topView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left icon closes the screen and the right icon shows the create/join popup;
                // other ids are ignored.
                switch (v.getId()) {
                    case R.id.leftIV:
                        MeetingsActivity.this.finish();
                        break;
                    case R.id.rightIV:
                        m_menu.show();
                        break;
                }
            }
        });

        // The popup is anchored to the top bar's right view, so it opens next to the icon that
        // shows it.
        m_menu = new PopupMenu(this, m_topView.getRightView());
        m_menu.inflate(R.menu.meeting_popup);
        m_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any item other than menu_create_meeting opens the join screen.
                if (item.getItemId() == R.id.menu_create_meeting) {
                    startActivity(new Intent(MeetingsActivity.this, MeetingCreateActivity.class));
                } else {
                    startActivity(new Intent(MeetingsActivity.this, MeetingJoinActivity.class));
                }
                // Returning false reports the click as not handled; the chosen activity has
                // already been started by then.
                return false;
            }
        });

        mAdapter = new MeetingListAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, layoutManager.getOrientation());
        m_meetingLV.setLayoutManager(layoutManager);
        m_meetingLV.addItemDecoration(itemDecoration);
        m_meetingLV.setSwipeMenuCreator(swipeMenuCreator);
        m_meetingLV.setSwipeItemClickListener(mItemClickListener);
        m_meetingLV.setSwipeMenuItemClickListener(mMenuItemClickListener);
        m_meetingLV.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes meetings created or joined in other screens appear when
        // the user comes back.
        showLoading();
        MeetingModel.fetchMeetings(this, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                hideLoading();
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    ArrayList<MeetingItem> items = (ArrayList<MeetingItem>) msg.obj;
                    mAdapter.setItems(items);
                    // The empty label follows the fetched list's size; on a failed fetch, neither
                    // the list nor the label changes.
                    m_emptyTV.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        });
    }
}
