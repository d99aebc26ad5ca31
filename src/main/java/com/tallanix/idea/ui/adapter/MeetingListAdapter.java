/*
 * Feeds a RecyclerView with meeting rows. setItems and deleteItem change the backing list and then
 * call notifyDataSetChanged. getItemCount sizes the list, and onBindViewHolder fetches each row
 * through getItem and hands it to MeetingViewHolder.setContent. Every row inflates the same
 * view_list_meeting layout, which is why onBindViewHolder can cast every holder to
 * MeetingViewHolder.
 */
package com.tallanix.idea.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.MeetingItem;

import java.util.ArrayList;
import java.util.List;

public class MeetingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<MeetingItem> items = new ArrayList<>();

    public MeetingListAdapter() {
    }


    /**
     * A non-null list is stored by reference, not copied, so the caller's later changes show
     * through. Null instead clears the current list in place, which also empties whatever list a
     * caller passed in earlier.
     */
    public void setItems(List<MeetingItem> items) {
        if (items != null) {
            this.items = items;
        } else {
            this.items.clear();
        }
        notifyDataSetChanged();
    }


    /**
     * Removal matches by MeetingItem.equals. An item not in the list leaves it unchanged but still
     * forces a full refresh.
     */
    public void deleteItem(MeetingItem item) {
        this.items.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Returns null only for an empty list. A position outside a non-empty list still throws from
     * List.get.
     */
    public MeetingItem getItem(int pos) {
        return (items != null && !items.isEmpty()) ? items.get(pos) : null;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new MeetingViewHolder(
                inflater.inflate(R.layout.view_list_meeting, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MeetingItem item = getItem(position);
        if (item != null) {
            MeetingViewHolder viewHolder = (MeetingViewHolder) holder;
            viewHolder.setContent(item);
        }
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    /**
     * -------------------------------------------------------------------------
     * ViewHolder 定义
     * -------------------------------------------------------------------------
     */
    static class MeetingViewHolder extends RecyclerView.ViewHolder {
        TextView mNameTV;
        TextView mDateTV;
        TextView mStatusTV;
        MeetingItem mItem;

        public MeetingViewHolder(View itemView) {
            super(itemView);
            mNameTV = (TextView) itemView.findViewById(R.id.docTitleTV);
            mDateTV = (TextView) itemView.findViewById(R.id.docDateTV);
            mStatusTV = (TextView) itemView.findViewById(R.id.docStatusTV);
        }


        public void setContent(MeetingItem item) {
            mNameTV.setText(item.conference_name);
            mDateTV.setText(item.start_at);
            // Open meetings get the platform holo_red_dark colour and closed ones the app's main
            // text colour, with the label 进行中 (in progress) or 已完成 (finished).
            mStatusTV.setTextColor(mStatusTV.getContext()
                    .getResources()
                    .getColor(item.isOpen ? android.R.color.holo_red_dark : R.color.main_text_color));
            mStatusTV.setText(item.isOpen ? "进行中" : "已完成");
        }

    }

}
