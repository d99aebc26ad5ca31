/*
 * Lists IdeaItem entries in a RecyclerView as text or image cards, with a checkbox that is shown
 * only in edit mode. A card's checked state lives in item.isChecked and is mirrored by item id
 * into the IDeaItemUtils singleton: checking pushes the id and unchecking pops it, whether the
 * user does it or markedAllItems does. removeMarkedItems then drops the checked items from the
 * list. Text cards copy their content on long press, and image cards open ImageShowActivity on
 * tap.
 */
package com.tallanix.idea.ui.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tallanix.idea.R;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.ui.ImageShowActivity;
import com.tallanix.idea.utils.IDeaItemUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * IDeaRecyclerAdapter
 * <p/>
 * Adapter of item is {@code IdeaItem}
 */

public class IDeaRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read at each bind to show or hide the checkboxes. triggerEdit changes it without notifying,
     * so visible cards update only after a refresh such as notifyDataSetChanged.
     */
    private boolean mIsEdit = false;

    private List<IdeaItem> items = new ArrayList<>();

    /**
     * A null argument clears the current list in place rather than swapping in a new one.
     */
    public void setItems(List<IdeaItem> mItems) {
        if (null != mItems) {
            items = mItems;

            notifyDataSetChanged();
        } else {
            items.clear();

            notifyDataSetChanged();
        }
    }

    public void addItem(IdeaItem item) {
        items.add(item);

        // Notifies only the appended position; for example, after adding to a list of 4, the new
        // item sits at index 4.
        notifyItemInserted(items.size() - 1);
    }

    public void deleteItem(IdeaItem item) {
        items.remove(item);

        notifyDataSetChanged();
    }

    /**
     * position must be a valid index. RecyclerView applies the removal on its next layout pass, by
     * which time the item is already gone from the list.
     */
    public void deleteItemByIndex(int position) {
        notifyItemRemoved(position);

        items.remove(position);
    }

    public IdeaItem getItem(int position) {
        // Returns null only for an empty list; an index past the end still throws.
        return (null != items && !items.isEmpty()) ? items.get(position) : null;
    }

    /**
     * Stored for callers; nothing in this adapter reads it.
     */
    private int position;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isEmpty() {
        return (0 == getItemCount());
    }

    /**
     * Does nothing on an empty list. Otherwise it sets each item's flag and updates its id in
     * IDeaItemUtils directly, then does a full refresh to redraw the checkboxes.
     */
    public void markedAllItems(boolean checked) {
        if (!isEmpty()) {
            for (IdeaItem item : items) {
                item.isChecked = checked;

                if (checked) {
                    IDeaItemUtils.getInstance().pushIDea(item.id);
                } else {
                    IDeaItemUtils.getInstance().popIDea(item.id);
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * With removeAll, the list is emptied regardless of flags. Otherwise the iterator's remove
     * drops checked items while looping, which calling list.remove inside a for-each loop would
     * fail with ConcurrentModificationException.
     */
    public void removeMarkedItems(boolean removeAll) {
        if (removeAll) {
            items.clear();
        } else {
            for (final Iterator<IdeaItem> iterator = items.iterator(); iterator.hasNext(); ) {
                IdeaItem item = iterator.next();

                if (item.isChecked) {
                    iterator.remove();
                }
            }
        }

        notifyDataSetChanged();
    }

    public void triggerEdit(boolean isEdit) {
        mIsEdit = isEdit;
    }

    @Override
    public int getItemViewType(int position) {
        // Each item's own type is its view type, so onCreateViewHolder and onBindViewHolder choose
        // holders from the same value.
        return items.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        RecyclerView.ViewHolder holder = null;

        // type 2 is a text idea, anything else is shown as an image
        if (IdeaItem.IdeaType.TEXT != viewType) {
            holder = new ImageViewHolder(inflater.inflate(R.layout.layout_idea_image, parent, false));
        } else {
            holder = new TextViewHolder(inflater.inflate(R.layout.layout_idea_text, parent, false));
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        IdeaItem item = getItem(position);
        if (null != item) {
            // Compares with TEXT just as onCreateViewHolder does, so each cast matches the holder
            // created for this type.
            if (getItemViewType(position) != IdeaItem.IdeaType.TEXT) {
                ImageViewHolder viewHolder = (ImageViewHolder) holder;
                viewHolder.setIdeaItem(item);
                viewHolder.triggerEdit(mIsEdit);
            } else {
                TextViewHolder viewHolder = (TextViewHolder) holder;
                viewHolder.setIdeaItem(item);
                viewHolder.triggerEdit(mIsEdit);
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        holder.itemView.setOnLongClickListener(null);

        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return (null != items) ? items.size() : 0;
    }

    static class TextViewHolder extends RecyclerView.ViewHolder {

        /**
         * The item last bound to this holder. The long-press handler, set once in the constructor,
         * reads it, so it copies the content of whatever the holder shows now.
         */
        IdeaItem mIdeaItem;

        TextView mContentTV;
        TextView mDateTV;

        CheckBox mCheckBox;

        public TextViewHolder(final View itemView) {
            super(itemView);

            mContentTV = (TextView) itemView.findViewById(R.id.ideaContentTV);
            mDateTV = (TextView) itemView.findViewById(R.id.dateTV);

            mCheckBox = (CheckBox) itemView.findViewById(R.id.ideaCB);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    CharSequence[] items = {"复制"};

                    final AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ClipboardManager clipboardManager = (ClipboardManager) mContentTV.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText("CopiedText", mIdeaItem.content);

                            clipboardManager.setPrimaryClip(clipData);
                        }
                    });

                    builder.show();

                    return true;
                }
            });
        }

        public void setIdeaItem(final IdeaItem ideaItem) {
            mIdeaItem = ideaItem;

            mContentTV.setText(ideaItem.content);
            mDateTV.setText(ideaItem.createDate);

            // The new listener is attached before setChecked. A state change caused by binding
            // therefore updates this item's flag and id, not those of the item the holder showed
            // before. Binding an item whose flag already matches the box fires nothing.
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ideaItem.isChecked = isChecked;

                    if (isChecked) {
                        IDeaItemUtils.getInstance().pushIDea(ideaItem.id);
                    } else {
                        IDeaItemUtils.getInstance().popIDea(ideaItem.id);
                    }
                }
            });

            mCheckBox.setChecked(ideaItem.isChecked);
        }

        public void triggerEdit(boolean isEdit) {
            mCheckBox.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        }
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {

        /**
         * Read by the tap handler set in the constructor, so the opened image follows the
         * currently bound item.
         */
        IdeaItem mIdeaItem;

        ImageView mContentIV;
        TextView mDateTV;
        CheckBox mCheckBox;

        public ImageViewHolder(View itemView) {
            super(itemView);

            mContentIV = (ImageView) itemView.findViewById(R.id.ideaContentIV);
            mDateTV = (TextView) itemView.findViewById(R.id.dateTV);
            mCheckBox = (CheckBox) itemView.findViewById(R.id.ideaCB);

            mContentIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), ImageShowActivity.class);
                    // Passes the item content as the image address under the Image_URL extra.
                    intent.putExtra("Image_URL", mIdeaItem.content);

                    v.getContext().startActivity(intent);
                }
            });
        }

        public void setIdeaItem(final IdeaItem ideaItem) {
            mIdeaItem = ideaItem;

            mDateTV.setText(ideaItem.createDate);

            Glide.with(itemView.getContext())
                    .load(ideaItem.content)
                    .override(600, 480)
                    .into(mContentIV);

            // Same order as in TextViewHolder: listener first, then setChecked.
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ideaItem.isChecked = isChecked;

                    if (isChecked) {
                        IDeaItemUtils.getInstance().pushIDea(ideaItem.id);
                    } else {
                        IDeaItemUtils.getInstance().popIDea(ideaItem.id);
                    }
                }
            });

            mCheckBox.setChecked(ideaItem.isChecked);
        }

        /**
         * Changes only the checkbox's visibility; its checked state and listener stay as bound.
         */
        public void triggerEdit(boolean isEdit) {
            mCheckBox.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        }
    }
}
