/*
 * Connects the recent screenshots fragment to its layout. The constructor finds the swipe refresh
 * layout and the grid list in the given view and stores them in the fragment's fields, and unbind
 * clears them again.
 */
package com.welrerex.lightshot.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welrerex.lightshot.R;

public class ViewAllRecentScreenshotsFragment_ViewBinding implements Unbinder {
  private ViewAllRecentScreenshotsFragment target;

  @UiThread
  public ViewAllRecentScreenshotsFragment_ViewBinding(ViewAllRecentScreenshotsFragment target,
      View source) {
    this.target = target;

    // Each lookup throws an exception naming the field when the id is missing or the view has a
    // different type.
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.swiperefresh, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.galleryList = Utils.findRequiredViewAsType(source, R.id.main_gallery_list, "field 'galleryList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewAllRecentScreenshotsFragment target = this.target;
    // Unbinding works only once. A second call throws because target is already null, and nulling
    // the fields lets the fragment let go of its views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refreshLayout = null;
    target.galleryList = null;
  }
}
