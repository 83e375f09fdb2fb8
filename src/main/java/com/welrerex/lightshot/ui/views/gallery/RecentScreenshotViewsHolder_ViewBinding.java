/*
 * Connects RecentScreenshotViewsHolder's annotated fields and click methods to the views of an
 * inflated row. The constructor looks up each id and fails if a view is missing or has the wrong
 * type. It assigns the fields and attaches debounced click listeners that forward to the holder's
 * methods. Each clicked view is kept in a field so that unbind can detach its listener. unbind
 * clears the holder's fields and those references, and it may run only once.
 */
package com.welrerex.lightshot.ui.views.gallery;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerex.lightshot.R;

public class RecentScreenshotViewsHolder_ViewBinding implements Unbinder {
  private RecentScreenshotViewsHolder target;

  /**
   * These three fields keep the clickable views so unbind can remove their listeners.
   */
  private View view2131296519;

  private View view2131296536;

  private View view2131296537;

  @UiThread
  public RecentScreenshotViewsHolder_ViewBinding(final RecentScreenshotViewsHolder target,
      View source) {
    this.target = target;

    // A missing view, or one that is not a RecyclerView, raises an error whose message names the
    // field.
    target.imagesList = Utils.findRequiredViewAsType(source, R.id.recently_images_list, "field 'imagesList'", RecyclerView.class);
    View view;
    // One lookup serves both the scrollNextButton field and the onScrollClick handler.
    view = Utils.findRequiredView(source, R.id.scroll_left_list_to_next, "field 'scrollNextButton' and method 'onScrollClick'");
    target.scrollNextButton = Utils.castView(view, R.id.scroll_left_list_to_next, "field 'scrollNextButton'", ImageButton.class);
    view2131296536 = view;
    // The debouncing listener drops further clicks until the main thread has handled the first
    // one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onScrollClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.scroll_right_list_to_prev, "field 'scrollPrevButton' and method 'onPrevScrollClick'");
    target.scrollPrevButton = Utils.castView(view, R.id.scroll_right_list_to_prev, "field 'scrollPrevButton'", ImageButton.class);
    view2131296537 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrevScrollClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.recently_viewed_view_all_btn, "method 'onViewMoreClick'");
    view2131296519 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewMoreClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RecentScreenshotViewsHolder target = this.target;
    // A second unbind fails here instead of dereferencing the cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imagesList = null;
    target.scrollNextButton = null;
    target.scrollPrevButton = null;

    // Removing the listeners stops the views from holding on to the old holder.
    view2131296536.setOnClickListener(null);
    view2131296536 = null;
    view2131296537.setOnClickListener(null);
    view2131296537 = null;
    view2131296519.setOnClickListener(null);
    view2131296519 = null;
  }
}
