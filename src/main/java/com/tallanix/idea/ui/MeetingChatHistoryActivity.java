/*
 * Shows a meeting's past chat messages in a list. onCreate reads the meeting id from the intent,
 * binds the views and sets up the adapter, then fetchDetails loads the meeting's users. Its
 * callback calls fetchDatas whether or not that load succeeded, so messages are requested only
 * after the user lookup finishes, for the current page index and with the users map. Both
 * callbacks arrive through Handlers created on the main thread. Pull-to-refresh only stops the
 * spinner and loads nothing.
 */
package com.tallanix.idea.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.MeetingUserItem;
import com.tallanix.idea.bean.MessageItem;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.model.MeetingModel;
import com.tallanix.idea.ui.adapter.ChatAdapter;
import com.tallanix.idea.widgets.IDeaMainTopView;

import java.util.ArrayList;
import java.util.HashMap;

public class MeetingChatHistoryActivity extends IDeaCommonActivity {

    @BindView(R.id.ideaTopbar)
    IDeaMainTopView m_topView;

    @BindView(R.id.swipeRL)
    SwipeRefreshLayout m_swipeRL;

    @BindView(R.id.listView)
    ListView m_listView;

    private String mMeetingId;
    /**
     * Page number passed to fetchMessages. It rises by one after each non-empty page and falls by
     * one, but not below zero, after an empty one.
     */
    private int mIndex = 0;
    private ChatAdapter mAdapter;

    /**
     * Stays null if the user fetch fails, and is then passed as null to fetchMessages.
     */
    private HashMap<String, MeetingUserItem> mUsers;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_chat_history);

        ButterKnife.bind(this);
        mMeetingId = getIntent().getStringExtra(Constants.MEETING_ID_EXTRA);
        m_topView.init(R.mipmap.btn_back, -1, -1);
        m_topView.setClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.leftIV:
                        finish();
                        break;
                }
            }
        });

        initViews();
        fetchDetails();
    }

    private void initViews() {
        mAdapter = new ChatAdapter(this, false);
        m_listView.setAdapter(mAdapter);

        m_swipeRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshing is switched off at once, so a pull shows the spinner briefly and
                // requests no new page.
                m_swipeRL.setRefreshing(false);
            }
        });
    }

    private void fetchDetails() {
        showLoading();

        MeetingModel.fetchMeetingUsers(this, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    mUsers = (HashMap<String, MeetingUserItem>) msg.obj;
                }
                // Called outside the success check so that messages still load when the user list
                // cannot be fetched.
                fetchDatas(true);
            }
        },mMeetingId);
    }

    private void fetchDatas(final boolean needLoadingBar) {
        MeetingModel.fetchMessages(this, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // needLoadingBar chooses which indicator to clear: the loading indicator shown by
                // fetchDetails, or the swipe spinner.
                if (needLoadingBar) {
                    hideLoading();
                } else {
                    m_swipeRL.setRefreshing(false);
                }
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    ArrayList<MessageItem> items = (ArrayList<MessageItem>) msg.obj;
                    if (!items.isEmpty()) {
                        mAdapter.addItems(items);
                        // The list is notified only when the page index is still 0. For example,
                        // the first non-empty result adds its items, notifies the list, and moves
                        // mIndex to 1.
                        if (mIndex == 0) {
                            mAdapter.notifyDataSetChanged();
                        }
                        ++mIndex;
                    }
                    else {
                        // Example: at index 1 an empty result steps back to 0; at index 0 it would
                        // go to -1 and is clamped to 0.
                        --mIndex;
                        if (mIndex < 0)
                            mIndex = 0;
                    }
                }
            }
        }, mIndex, 500, mMeetingId, mUsers);
    }
}
