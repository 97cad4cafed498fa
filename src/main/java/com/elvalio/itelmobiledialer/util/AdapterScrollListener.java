package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Keeps the list's scroll state for its adapter, which skips loading photos while the list
 * flings; when the fling ends the adapter redraws its rows so their photos load.
 */
public class AdapterScrollListener implements AbsListView.OnScrollListener {

    private final BaseAdapter adapter;
    /**
     * The listener starts idle, so photos load before the first scroll.
     */
    private int scrollState = SCROLL_STATE_IDLE;

    public AdapterScrollListener(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public int getScrollState() {
        return scrollState;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        boolean wasFlinging = this.scrollState == SCROLL_STATE_FLING;
        this.scrollState = scrollState;
        // Rows are redrawn only when a fling ends, whether to idle or to a touch scroll, not on
        // every state change.
        if (wasFlinging && scrollState != SCROLL_STATE_FLING) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
