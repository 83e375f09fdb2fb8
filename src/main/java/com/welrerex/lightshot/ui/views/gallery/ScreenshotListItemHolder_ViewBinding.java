/*
 * Connects ScreenshotListItemHolder's fields and click methods to the views of an inflated cell.
 * The constructor fails if any required view is missing or has the wrong type. The overlay view is
 * both a field and the trigger for hideOverlay, while the share and delete buttons only trigger
 * methods. Each view that receives a listener is kept in a field so unbind can remove it. unbind
 * clears all references and throws if called twice.
 */
package com.welrerex.lightshot.ui.views.gallery;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerex.lightshot.R;

public class ScreenshotListItemHolder_ViewBinding implements Unbinder {
  private ScreenshotListItemHolder target;

  /**
   * These three fields keep the clickable views so unbind can detach their listeners.
   */
  private View view2131296530;

  private View view2131296428;

  private View view2131296367;

  @UiThread
  public ScreenshotListItemHolder_ViewBinding(final ScreenshotListItemHolder target, View source) {
    this.target = target;

    target.image = Utils.findRequiredViewAsType(source, R.id.gallery_image, "field 'image'", ImageView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.gallery_date, "field 'date'", TextView.class);
    // The content_loader view must be a ContentLoadingProgressBar, because bindView calls its show
    // and hide methods.
    target.contentLoader = Utils.findRequiredViewAsType(source, R.id.content_loader, "field 'contentLoader'", ContentLoadingProgressBar.class);
    View view;
    // One lookup serves both the overlay field and the hideOverlay click.
    view = Utils.findRequiredView(source, R.id.screenshot_overlay, "field 'overlay' and method 'hideOverlay'");
    target.overlay = view;
    view2131296530 = view;
    // The debouncing listener drops further taps until the main thread has processed the first
    // one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hideOverlay();
      }
    });
    view = Utils.findRequiredView(source, R.id.gallery_item_btn, "method 'onControlClick'");
    view2131296428 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onControlClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.delete_text_btn, "method 'deleteClick'");
    view2131296367 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ScreenshotListItemHolder target = this.target;
    // A second unbind fails here because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.date = null;
    target.contentLoader = null;
    target.overlay = null;

    // Removing the listeners stops the cell's views from referencing the old holder.
    view2131296530.setOnClickListener(null);
    view2131296530 = null;
    view2131296428.setOnClickListener(null);
    view2131296428 = null;
    view2131296367.setOnClickListener(null);
    view2131296367 = null;
  }
}
