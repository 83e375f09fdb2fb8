package com.welrerex.lightshot.ui.views.widget;

import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Staggered grid whose scrolling can be switched off, e.g. while a tutorial points at one of its
 * items.
 */
public class LightStaggeredGridLayoutManager extends StaggeredGridLayoutManager {
    private boolean scrollEnabled = true;

    public LightStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollEnabled && super.canScrollHorizontally();
    }
}
