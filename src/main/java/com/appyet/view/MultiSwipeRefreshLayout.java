/*
 * Replaces the scroll-up check that SwipeRefreshLayout makes before starting a pull. Instead of
 * testing one child, it tests the children whose ids were listed.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose content is several views (a list and its empty view): a pull starts
 * a refresh unless one of the swipeable children that is shown can still scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Empty until set, so by default no child blocks the pull.
     */
    private int[] swipeableChildren = new int[0];

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        for (int id : swipeableChildren) {
            View child = findViewById(id);
            // Missing or hidden children are skipped, so a gone empty view does not block the pull
            // for the list; -1 asks whether the view can still scroll toward its top.
            if (child != null && child.isShown() && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
