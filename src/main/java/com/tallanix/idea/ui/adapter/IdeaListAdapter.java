/*
 * Feeds IdeaItem rows into swipeable row views, picking a text or image row by item type and
 * binding content, position, check state, edit mode and the shared swipe listener onto it. The
 * value from getItemViewType also steers ListView recycling, so a reused row carries the holder
 * field filled for its type. Pin and check changes redraw through notifyDataSetChanged.
 * triggerEdit and removeMarkedItems leave the redraw to the caller.
 */
package com.tallanix.idea.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.utils.IDeaItemUtils;
import com.tallanix.idea.widgets.swipe.IDeaSwipeImageView;
import com.tallanix.idea.widgets.swipe.IDeaSwipeTextView;
import com.tallanix.idea.widgets.swipe.SwipeHorizontalView;

import java.util.Iterator;

public class IdeaListAdapter extends IDASimpleAdapter<IdeaItem> {

	public SwipeHorizontalView.OnSwipeClickListener mListener;

	private ListView mListView;

	private boolean mIsEdit = false;

	public IdeaListAdapter(ListView lv, Context context) {
		super(context);
		mListView = lv;
	}

	@Override
	public void addItem(IdeaItem item) {
		super.addItem(item);

		// Adding an item clears every pin and redraws the list.
		triggerReset();
	}

	@Override
	public int getItemViewType(int position) {
		IdeaItem item = (IdeaItem) getItem(position);
		// ListView needs this to lie between 0 and getViewTypeCount() minus one, so item.type
		// values must stay below 4.
		return item != null ? item.type : 0;
	}

	public void triggerReset() {
		if (isEmpty()) {
			return;
		}

		for (IdeaItem item : items()) {
			item.isPinned = false;
		}

		notifyDataSetChanged();
	}

	public void triggerEdit(boolean isEdit) {
		mIsEdit = isEdit;
	}

	public void markedAllItems(boolean isChecked) {
		if (isEmpty()) {
			return;
		}

		for (IdeaItem item : items()) {
			item.isChecked = isChecked;
			// Each item's id is pushed to the shared IDeaItemUtils instance, whether the item is
			// being checked or unchecked.
			IDeaItemUtils.getInstance().pushIDea(item.id);
		}

		notifyDataSetChanged();
	}

	public void removeMarkedItems(boolean isMarkAll) {

		if (isMarkAll) {
			deleteAllItems();
		} else {
			// Removing through the iterator avoids a ConcurrentModificationException while walking
			// the list.
			for (Iterator<IdeaItem> iterator = items().iterator(); iterator.hasNext(); ) {
				IdeaItem item = iterator.next();
				if (item.isChecked) {
					iterator.remove();
				}
			}
		}
	}

	public void setSwipeListener(SwipeHorizontalView.OnSwipeClickListener listener) {
		this.mListener = listener;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	// item type 2 uses the text layout, every other type the image layout
	@Override
	protected int inflaterView(int position) {
		IdeaItem item = (IdeaItem) getItem(position);
		return item != null && item.type != IdeaItem.IdeaType.TEXT ? R.layout.view_list_swipe_image : R.layout.view_list_swipe_text;
	}

	@Override
	protected BaseHolder buildHolder(int position, View convertView) {
		IdeaItem item = (IdeaItem) getItem(position);
		ViewHolder holder = new ViewHolder();
		// With no item at this position the holder stays empty; the binding getView skips null
		// items, so neither field is read.
		if (item != null) {
			if (item.type == IdeaItem.IdeaType.TEXT) {
				holder.textParentView = (IDeaSwipeTextView) findViewById(convertView, R.id.containerView);
			} else {
				holder.imageParentView = (IDeaSwipeImageView) findViewById(convertView, R.id.containerView);
			}
		}
		return holder;
	}

	@Override
	protected void getView(final int position, Object object, BaseHolder baseHolder) {
		if (object != null) {
			IdeaItem item = (IdeaItem) object;
			final ViewHolder holder = (ViewHolder) baseHolder;

			if (item.type == IdeaItem.IdeaType.TEXT) {
				holder.textParentView.setPosition(position);
				holder.textParentView.setContent(item);
				holder.textParentView.triggerEdit(mIsEdit);
				holder.textParentView.setChecked(item.isChecked);
				holder.textParentView.setSwipeListeners(mListener, null);
			} else {
				holder.imageParentView.setPosition(position);
				holder.imageParentView.setContent(item);
				holder.imageParentView.triggerEdit(mIsEdit);
				holder.imageParentView.setChecked(item.isChecked);
				holder.imageParentView.setSwipeListeners(mListener, null);
			}
		}
	}

	/**
	 * Slides every visible swipe row back except the one at index, so only one row stays open.
	 * index is an adapter position, compared against the visible positions.
	 */
	public void updateViewState(ListView listview, int index) {
		int startIndex = listview.getFirstVisiblePosition();
		int endIndex = listview.getLastVisiblePosition();

		for (int i = startIndex; i <= endIndex; ++i) {
			View view = listview.getChildAt(i - startIndex);
			if (view instanceof SwipeHorizontalView) {
				SwipeHorizontalView parentView = (SwipeHorizontalView) view;
				if (index != i && parentView != null) {
					parentView.resetSlide();
				}
			}
		}
	}

	private class ViewHolder extends BaseHolder {
		private IDeaSwipeImageView imageParentView;
		private IDeaSwipeTextView textParentView;
	}
}
