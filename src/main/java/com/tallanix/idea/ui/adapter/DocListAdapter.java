/*
 * Shows SingleProjectItem rows in a RecyclerView, each bound to one layout showing the project
 * name, update date and brief. The list can be replaced or have single items removed, and each
 * such change redraws the whole list.
 */
package com.tallanix.idea.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.SingleProjectItem;

import java.util.ArrayList;
import java.util.List;

/**
 * DocListAdapter
 * <p/>
 * Adapter of items is {@code SingleProjectItem}
 */

public class DocListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<SingleProjectItem> items = new ArrayList<>();

    /**
     * A null argument clears the current list in place. Because the adapter holds the reference it
     * was given rather than a copy, this also empties the list last passed in.
     */
    public void setItems(List<SingleProjectItem> mItems) {
        if (null != mItems) {
            items = mItems;
        } else {
            items.clear();
        }

        notifyDataSetChanged();
    }

    public void deleteItem(SingleProjectItem item) {
        // Removes the first element equal to item. If none matches, the list is unchanged but the
        // view still refreshes.
        items.remove(item);

        notifyDataSetChanged();
    }

    public SingleProjectItem getItem(int position) {
        // Returns null only for an empty list; a position past the end still throws.
        return (null != items && !items.isEmpty()) ? items.get(position) : null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new DocViewHolder(inflater.inflate(R.layout.view_list_doc, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SingleProjectItem item = getItem(position);
        if (null != item) {
            // The cast holds because onCreateViewHolder only ever creates DocViewHolder.
            DocViewHolder viewHolder = (DocViewHolder) holder;
            viewHolder.setContent(item);
        }
    }

    @Override
    public int getItemCount() {
        return (null != items) ? items.size() : 0;
    }

    static class DocViewHolder extends RecyclerView.ViewHolder {

        TextView mNameTV;
        TextView mDateTV;
        TextView mBriefTV;

        public DocViewHolder(View itemView) {
            super(itemView);

            mNameTV = (TextView) itemView.findViewById(R.id.docTitleTV);
            mDateTV = (TextView) itemView.findViewById(R.id.docDateTV);
            mBriefTV = (TextView) itemView.findViewById(R.id.docBriefTV);
        }

        public void setContent(SingleProjectItem item) {
            mNameTV.setText(item.projectName);
            mDateTV.setText(item.updateDate);
            mBriefTV.setText(item.brief);
        }
    }
}
