/*
 * On every scroll callback, decides whether the list sits at its very top and enables or disables
 * the refresher from that, using disabledHere to remember its own change.
 */
package com.galnenor.iot.lilly.widget;

import android.widget.AbsListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Scroll listener for a list inside a SwipeRefreshLayout: pull-to-refresh is turned off while the
 * list is scrolled away from its first row, so pulling down there scrolls the list instead. It only
 * turns back on what it turned off itself, so a refresher the screen disabled stays disabled.
 */
public class ListScrollListener implements AbsListView.OnScrollListener {

    private final SwipeRefreshLayout refresher;
    /**
     * True only while the refresher is off because of this listener.
     */
    private boolean disabledHere = false;

    public ListScrollListener(SwipeRefreshLayout refresher) {
        this.refresher = refresher;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty list counts as being at the top.
        boolean atTop = view.getChildCount() == 0
                || (firstVisibleItem == 0 && view.getChildAt(0).getTop() >= view.getPaddingTop());
        // The first row counts only while its top has not moved above the list's top padding, so a
        // partly scrolled first row with firstVisibleItem 0 still disables the refresher.
        if (!atTop && refresher.isEnabled()) {
            refresher.setEnabled(false);
            disabledHere = true;
        } else if (atTop && disabledHere) {
            refresher.setEnabled(true);
            disabledHere = false;
        }
    }
}
