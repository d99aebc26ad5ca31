/*
 * Lays out IdeaItem entries as text or image tiles for a tidy-up screen. It reports taps with the
 * bound item, and long presses with the tile's current position, to one optional ClickListener.
 * Text tiles pick a small, middle or large background by content length, while image tiles load a
 * thumbnail. Each bind resets the tile to fully opaque, so updateViewAlpha, which only requests a
 * rebind of one position, restores full opacity.
 */
package com.tallanix.idea.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tallanix.idea.R;
import com.tallanix.idea.bean.IdeaItem;

import java.util.List;

/**
 * IdeaTidyUpListAdapter
 * <p/>
 *  Adapter of idea items to tidy up
 */

public class IdeaTidyUpListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    /**
     * May be null as passed to the constructor; getItemCount and getItem then report an empty
     * list.
     */
    private List<IdeaItem> items;

    public IdeaTidyUpListAdapter(Context context, List<IdeaItem> items) {
        this.context = context;
        // Keeps the caller's list itself, so changes the caller makes to it show up after the next
        // notification.
        this.items = items;
    }

    /**
     * Reset items
     */
    public void setItems(List<IdeaItem> mItems) {
        items = mItems;

        notifyDataSetChanged();
    }

    /**
     * Add a item to adapter
     */
    public void addItem(IdeaItem item) {
        items.add(item);

        // Notifies only the appended position.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * delete a item from adapter
     */
    public void deleteItem(IdeaItem item) {
        items.remove(item);

        notifyDataSetChanged();
    }

    /**
     * delete a item from special position
     */
    public void deleteItemByIndex(int position) {
        // position must be a valid index. RecyclerView applies the removal on its next layout
        // pass, after the item has left the list.
        notifyItemRemoved(position);

        items.remove(position);
    }

    /**
     * get item from adapter
     */
    public IdeaItem getItem(int position) {
        // Returns null for a null or empty list; an index past the end still throws.
        return (null != items && !items.isEmpty()) ? items.get(position) : null;
    }

    /**
     * Update alpha of pointed view
     */
    public void updateViewAlpha(int position) {
        // The rebind runs onBindViewHolder, which sets the tile back to alpha 1.0.
        notifyItemChanged(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // type 2 is a text idea, anything else is shown as an image
        return (IdeaItem.IdeaType.TEXT == viewType)
                ? new TextViewHolder(inflater.inflate(R.layout.view_tidyup_text, parent, false))
                : new ImageViewHolder(inflater.inflate(R.layout.view_tidyup_image, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final IdeaItem item = getItem(position);

        if (null != item) {
            // Switches on the holder's own type, so each cast matches the holder
            // onCreateViewHolder built for that type.
            switch (holder.getItemViewType()) {
                case IdeaItem.IdeaType.TEXT:
                    TextViewHolder textViewHolder = (TextViewHolder) holder;

                    // Reset on every bind because a reused tile may keep an alpha set on it
                    // through the public backgroundView while it showed another item.
                    textViewHolder.backgroundView.setAlpha(1.0f);

                    // Thresholds are by character count: over 30 gives the large background, 16 to
                    // 30 the middle one, and 15 or fewer the small one. For example, 20 characters
                    // selects the middle background.
                    if (item.content.length() > 30) {
                        textViewHolder.backgroundView.setBackgroundResource(R.mipmap.icon_large);
                    } else if (item.content.length() > 15) {
                        textViewHolder.backgroundView.setBackgroundResource(R.mipmap.icon_middle);
                    } else {
                        textViewHolder.backgroundView.setBackgroundResource(R.mipmap.icon_small);
                    }

                    textViewHolder.backgroundView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps pass the item captured at bind time rather than a position.
                            if (null != clickListener) {
                                clickListener.onClickListener(v, item);
                            }
                        }
                    });

                    textViewHolder.backgroundView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Passes the holder's current position, which rows shifted by a
                            // removal keep up to date. Without a listener the long press is not
                            // consumed.
                            return (null != clickListener) ? clickListener.onLongClickListener(v, holder.getAdapterPosition()) : false;
                        }
                    });

                    textViewHolder.contentTV.setText(item.content);
                    break;

                default:
                    ImageViewHolder imageViewHolder = (ImageViewHolder) holder;

                    imageViewHolder.backgroundView.setAlpha(1.0f);

                    imageViewHolder.backgroundView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != clickListener) {
                                clickListener.onClickListener(v, item);
                            }
                        }
                    });

                    imageViewHolder.backgroundView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return (null != clickListener) ? clickListener.onLongClickListener(v, holder.getAdapterPosition()) : false;
                        }
                    });

                    // Thumbnails are fitted within 200 by 160 pixels and loaded with the adapter's
                    // context.
                    Glide.with(context)
                            .load(item.content)
                            .override(200, 160)
                            .into(imageViewHolder.contentIV);

                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return (null != items) ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        IdeaItem item = getItem(position);
        // With no item to look at, the type falls back to TEXT.
        return (null != item) ? item.type : IdeaItem.IdeaType.TEXT;
    }

    class TextViewHolder extends RecyclerView.ViewHolder {

        public TextView contentTV;

        public View backgroundView;

        public TextViewHolder(View itemView) {
            super(itemView);
            contentTV = (TextView) itemView.findViewById(R.id.ideaContentTV);
            backgroundView = itemView.findViewById(R.id.rl_content);
        }
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {

        public ImageView contentIV;

        public View backgroundView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            contentIV = (ImageView) itemView.findViewById(R.id.ideaContentIV);
            backgroundView = itemView.findViewById(R.id.rl_content);
        }
    }

    /**
     * set listener of item onClicked
     */
    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Optional; every handler checks it for null, so taps and long presses do nothing while it is
     * unset.
     */
    private ClickListener clickListener;

    public interface ClickListener {
        void onClickListener(View itemView, IdeaItem item);

        /**
         * The returned boolean becomes the long-click handler's result, telling the view whether
         * the press was consumed.
         */
        boolean onLongClickListener(View itemView, int position);
    }
}
