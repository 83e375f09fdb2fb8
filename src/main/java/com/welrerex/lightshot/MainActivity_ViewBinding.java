/*
 * Connects MainActivity's refresh layout, gallery list and capture button to their views after the
 * base class binds its own fields, and unbind clears them before handing off to the base class.
 */
package com.welrerex.lightshot;

import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the gallery's refresh layout and list and wires the camera button, on top of the base
 * toolbar binding.
 */
public class MainActivity_ViewBinding extends BaseActivity_ViewBinding {
  private MainActivity target;

  private View authFabView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // The window's decor view holds the whole layout, so it serves as the root for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.swiperefresh, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.galleryList = Utils.findRequiredViewAsType(source, R.id.main_gallery_list, "field 'galleryList'", RecyclerView.class);
    // Fails with an exception naming the method when the layout has no auth_fab view.
    view = Utils.findRequiredView(source, R.id.auth_fab, "method 'onImageCaptureClick'");
    // Kept so unbind can detach the click listener.
    authFabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImageCaptureClick();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refreshLayout = null;
    target.galleryList = null;

    authFabView.setOnClickListener(null);
    authFabView = null;

    // The base fields are cleared last, the reverse of the constructor, which binds them first.
    super.unbind();
  }
}
