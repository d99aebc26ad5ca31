/*
 * Supplies a generic list adapter that keeps its items in a list and leaves layout choice, holder
 * creation and data binding to subclasses. The public getView inflates a row only when no recycled
 * view is given. It then asks the subclass for a holder and stores it as the view's tag, and on
 * reuse it reads the holder back from that tag. Either way it then calls the abstract binding
 * getView. The add, set and delete methods do not notify the list, so callers call
 * notifyDataSetChanged themselves.
 */
package com.tallanix.idea.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 公共的Adapter
 */

public abstract class IDASimpleAdapter<T> extends BaseAdapter {
	protected Context m_context;
	private LayoutInflater m_inflater;
	private List<T> m_items;

	public IDASimpleAdapter(Context context) {
		m_context = context;
		m_inflater = LayoutInflater.from(context);
		m_items = new ArrayList<>();
	}

	public void addItem(T item) {
		m_items.add(item);
	}

	/**
	 * A null list empties the current items. Any other list is kept by reference, so later add,
	 * delete and clear calls change the caller's list too.
	 */
	public void setItems(List<T> items) {
		if (items == null) {
			m_items.clear();
			return;
		}

		this.m_items = items;
	}

	public void deleteItem(T item) {
		m_items.remove(item);
	}

	public void deleteAllItems() {
		items().clear();
	}

	public void deleteItemByIndex(int index) {
		m_items.remove(index);
	}

	public List<T> items() {
		return m_items;
	}

	@Override
	public int getCount() {
		return m_items == null ? 0 : m_items.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null instead of throwing, so the subclass hooks must accept
		// a null item.
		return position < m_items.size() ? m_items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseHolder holder;
		if (convertView == null) {
			convertView = m_inflater.inflate(inflaterView(position), parent, false);
			holder = buildHolder(position, convertView);
			convertView.setTag(holder);
		} else {
			holder = (BaseHolder) convertView.getTag();
		}
		getView(position, getItem(position), holder);
		return convertView;
	}

	protected abstract BaseHolder buildHolder(int position, View convertView);

	protected abstract void getView(int position, Object item, BaseHolder holder);

	protected abstract int inflaterView(int position);

	public void updateViewAlpha(ListView listView, int position) {
		int firstIndex = listView.getFirstVisiblePosition();
		int lastIndex = listView.getLastVisiblePosition();
		if (position >= firstIndex && position <= lastIndex) {
			// Child views cover only the visible rows, so the adapter position is shifted by the
			// first visible one: with first 5 and position 7, child 2 is used.
			listView.getChildAt(position - firstIndex).setAlpha(1.0f);
		}
	}

	protected View findViewById(View convertView, int id) {
		return convertView.findViewById(id);
	}

	protected class BaseHolder {
	}
}
