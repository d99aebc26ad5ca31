/*
 * Backs a chat list view with MessageItem rows, keeping them both in an ordered list for display
 * and in a map keyed by recordId for lookup. Each row is inflated from one of two layouts, chosen
 * by whether the message is from the user, and getView fills it with either text or a tappable
 * image, plus the sender's avatar, name, date and a vote icon. Tapping the vote area flips the
 * item's voted flag and reports the item to the registered OnItemClickListener. Long-pressing text
 * offers to copy it to the clipboard.
 */
package com.tallanix.idea.ui.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tallanix.idea.R;
import com.tallanix.idea.bean.MessageItem;
import com.tallanix.idea.ui.ImageShowActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ChatAdapter
 * <p/>
 * Adapter of item is {@code MessageItem}
 */

public class ChatAdapter extends BaseAdapter {

    private Context context;

    /**
     * When false, getView never attaches a click handler to the vote area, so votes can't be
     * toggled, though the icon still reflects item.voted.
     */
    private boolean enableVote;

    public ChatAdapter(Context ctx) {
        this.context = ctx;

        // The single-argument constructor turns voting on.
        enableVote = true;
    }

    public ChatAdapter(Context ctx, boolean enableVote) {
        this.context = ctx;

        this.enableVote = enableVote;
    }

    /**
     * The vote click handler calls this without a null check, so it must be set before a vote is
     * tapped while voting is enabled.
     */
    private OnItemClickListener listener;

    private ArrayList<MessageItem> items = new ArrayList<>();
    /**
     * Index from recordId to item, used by queryItem. A duplicate recordId overwrites the earlier
     * entry here, while the list keeps both rows.
     */
    private HashMap<String, MessageItem> maps = new HashMap<String, MessageItem>();

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list without rebuilding maps and without notifying. queryItem therefore finds
     * only items added through the add or insert methods, and the caller must refresh the view.
     */
    public void setItems(ArrayList<MessageItem> mItems) {
        this.items = mItems;
    }

    /**
     * Neither addItem nor addItems notifies the view, so call notifyDataSetChanged afterwards for
     * the rows to appear.
     */
    public void addItem(MessageItem item) {
        this.items.add(item);

        this.maps.put(item.recordId, item);
    }

    public void addItems(ArrayList<MessageItem> mItems) {
        this.items.addAll(mItems);

        for (MessageItem item : mItems) {
            maps.put(item.recordId, item);
        }
    }

    /**
     * Returns null for an unknown recordId.
     */
    public MessageItem queryItem(String recordId) {
        return this.maps.containsKey(recordId) ? this.maps.get(recordId) : null;
    }

    /**
     * start must lie between 0 and the current size, or addAll throws IndexOutOfBoundsException.
     * For example, start 0 puts the new messages ahead of all existing ones.
     */
    public void insertItems(ArrayList<MessageItem> mItems, int start) {
        this.items.addAll(start, mItems);

        for (MessageItem item : mItems) {
            maps.put(item.recordId, item);
        }

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the position as the id, so an item's id changes whenever items are inserted ahead
        // of it.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        MessageItem item = (MessageItem) getItem(position);
        // The returned type must be 0 or 1, because getViewTypeCount reports two types. ListView
        // hands back a recycled view only of the same type, which keeps the me/other layout chosen
        // at creation correct on reuse.
        return (null != item) ? item.messageType : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final MessageItem item = (MessageItem) getItem(position);

        ViewHolder holder = null;

        View targetView = view;
        // A new row is inflated only when there is no view to reuse. Its child views are looked up
        // once and cached in a ViewHolder stored as the view's tag.
        if (null == targetView) {
            targetView = createHolderView(item, viewGroup);

            holder = new ViewHolder();
            holder.avatarIV = (ImageView) targetView.findViewById(R.id.avatarIV);
            holder.voteIV = (ImageView) targetView.findViewById(R.id.voteIV);

            holder.nameTV = (TextView) targetView.findViewById(R.id.nameTV);
            holder.dateTV = (TextView) targetView.findViewById(R.id.dateTV);

            holder.contentTV = (TextView) targetView.findViewById(R.id.contentTV);
            holder.contentIV = (ImageView) targetView.findViewById(R.id.contentIV);

            holder.voteView = targetView.findViewById(R.id.voteFL);

            targetView.setTag(holder);
        } else {
            holder = (ViewHolder) targetView.getTag();
        }

        // Visibility and listeners are set on every bind, since a reused row still carries those
        // of the message it showed before.
        if (null != item) {
            if (item.isImage) {
                holder.contentIV.setVisibility(View.VISIBLE);
                holder.contentTV.setVisibility(View.GONE);

                holder.contentIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), ImageShowActivity.class);
                        intent.putExtra("Image_URL", item.content);

                        v.getContext().startActivity(intent);
                    }
                });

                // Scales the image to fit within 600 by 480 pixels before it is shown.
                Glide.with(context)
                        .load(item.content)
                        .override(600, 480)
                        .into(holder.contentIV);
            } else {
                holder.contentIV.setVisibility(View.GONE);
                holder.contentTV.setVisibility(View.VISIBLE);

                holder.contentTV.setText(item.content);

                holder.contentTV.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View v) {
                        // A one-entry dialog; choosing the entry puts the message content on the
                        // clipboard as plain text.
                        CharSequence[] items = {"复制"};

                        final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                ClipboardManager clipboardManager = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clipData = ClipData.newPlainText("CopiedText", item.content);

                                clipboardManager.setPrimaryClip(clipData);
                            }
                        });

                        builder.show();

                        return true;
                    }
                });
            }

            // The default avatar is shown both when loading fails and when item.avatar is null.
            // The image is resized and center-cropped to 100 by 100 pixels, and both original and
            // resized data are cached on disk.
            Glide.with(context)
                    .load(item.avatar)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.mipmap.default_avatar)
                    .fallback(R.mipmap.default_avatar)
                    .override(100, 100)
                    .centerCrop()
                    .into(holder.avatarIV);

            holder.voteIV.setImageResource(item.voted ? R.mipmap.icon_zaned : R.mipmap.icon_zan);

            holder.nameTV.setText(item.sender);
            holder.dateTV.setText(item.date);

            if (enableVote) {
                holder.voteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the flag before calling the listener, so the listener sees the new
                        // state. The icon is redrawn only when the row is bound again.
                        item.voted = !item.voted;

                        listener.onItemClicked(item);
                    }
                });
            }
        }

        return targetView;
    }

    private View createHolderView(MessageItem item, ViewGroup viewGroup) {
        View targetView = null;
        // A null item falls through to the user's own layout.
        if (null != item && MessageItem.MessageType.MESSAGE_FROM_ME != item.messageType) {
            targetView = LayoutInflater.from(context).inflate(R.layout.layout_chat_other, viewGroup, false);
        } else {
            targetView = LayoutInflater.from(context).inflate(R.layout.layout_chat_me, viewGroup, false);
        }

        return targetView;
    }

    public interface OnItemClickListener {
        void onItemClicked(MessageItem item);
    }

    private class ViewHolder {
        ImageView avatarIV;
        ImageView voteIV;

        TextView nameTV;
        TextView dateTV;

        TextView contentTV;
        ImageView contentIV;

        View voteView;
    }
}
