/*
 * Turns list scroll callbacks into one onScrolling signal, raised whenever the scroll state
 * becomes touch-scrolling or flinging; returning to idle and per-frame onScroll calls are ignored.
 */
package com.tallanix.idea.ui.interfaces;

import android.widget.AbsListView;

public abstract class IDeaListScrollChangeListener implements AbsListView.OnScrollListener {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE)
            onScrolling();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    public abstract void onScrolling();
}
