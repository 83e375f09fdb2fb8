/*
 * Connects UploaderInfoHolder to its row layout. The constructor looks up each view by id, stores
 * it in the holder's fields and routes clicks to the holder's retry and delete methods, while
 * unbind undoes all of this. The binding keeps its own references to the three clickable views, so
 * unbind can still detach their listeners after the holder's fields are cleared.
 */
package com.welrerex.lightshot.ui.views.gallery;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerex.lightshot.R;

public class UploaderInfoHolder_ViewBinding implements Unbinder {
  private UploaderInfoHolder target;

  private View tryAgainView;

  private View deleteBtnView;

  private View deleteTextView;

  @UiThread
  public UploaderInfoHolder_ViewBinding(final UploaderInfoHolder target, View source) {
    this.target = target;

    View view;
    // findRequiredView and findRequiredViewAsType throw if the id is absent or the view has the
    // wrong type; the quoted text names the field in that error.
    target.uploadImage = Utils.findRequiredViewAsType(source, R.id.gallery_image, "field 'uploadImage'", ImageView.class);
    target.failBlock = Utils.findRequiredViewAsType(source, R.id.upload_info_fail_block, "field 'failBlock'", RelativeLayout.class);
    target.loader = Utils.findRequiredViewAsType(source, R.id.content_loader, "field 'loader'", ContentLoadingProgressBar.class);
    view = Utils.findRequiredView(source, R.id.upload_info_tryagain, "field 'tryAgainButton' and method 'onUploadClick'");
    target.tryAgainButton = view;
    tryAgainView = view;
    // DebouncingOnClickListener ignores further clicks until the main thread has run a reset
    // posted by the first click, which guards against double taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUploadClick();
      }
    });
    target.overlayBlock = Utils.findRequiredViewAsType(source, R.id.screenshot_overlay, "field 'overlayBlock'", RelativeLayout.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.gallery_date, "field 'date'", TextView.class);
    view = Utils.findRequiredView(source, R.id.delete_text_btn, "field 'deleteBtn' and method 'onDeleteClick'");
    target.deleteBtn = Utils.castView(view, R.id.delete_text_btn, "field 'deleteBtn'", ImageView.class);
    deleteBtnView = view;
    // The image button and the text label both call onDeleteClick, so tapping either one deletes
    // the entry.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.delete_text, "field 'deleteText' and method 'onDeleteClick'");
    target.deleteText = Utils.castView(view, R.id.delete_text, "field 'deleteText'", TextView.class);
    deleteTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UploaderInfoHolder target = this.target;
    // A second unbind throws, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.uploadImage = null;
    target.failBlock = null;
    target.loader = null;
    target.tryAgainButton = null;
    target.overlayBlock = null;
    target.date = null;
    target.deleteBtn = null;
    target.deleteText = null;

    // Removing the listeners means the views no longer hold the anonymous classes that reference
    // the holder.
    tryAgainView.setOnClickListener(null);
    tryAgainView = null;
    deleteBtnView.setOnClickListener(null);
    deleteBtnView = null;
    deleteTextView.setOnClickListener(null);
    deleteTextView = null;
  }
}
