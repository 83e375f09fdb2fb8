/*
 * Finds the holder's preview image and its two buttons in the source view, and routes each
 * button's clicks to the holder's onUploadClick and onEditClick through debouncing listeners.
 * unbind() undoes this and works only once: it clears the target, the image field and both
 * listeners, and a second call throws IllegalStateException.
 */
package com.welrerex.lightshot.ui.views.gallery;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerex.lightshot.R;

/**
 * Binds the preview of the newest local screenshot and wires its upload and edit buttons.
 */
public class UploadScreenshotHolder_ViewBinding implements Unbinder {
  private UploadScreenshotHolder target;

  private View uploadView;

  private View editView;

  @UiThread
  public UploadScreenshotHolder_ViewBinding(final UploadScreenshotHolder target, View source) {
    this.target = target;

    View view;
    // The required lookups fail when the id is absent from source; the quoted text names the field
    // or method in that failure.
    target.uploadImage = Utils.findRequiredViewAsType(source, R.id.upload_image, "field 'uploadImage'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.upload, "method 'onUploadClick'");
    uploadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUploadClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.edit, "method 'onEditClick'");
    editView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UploadScreenshotHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.uploadImage = null;

    // Removing the listeners drops the anonymous classes that hold the holder, so the views no
    // longer reference it.
    uploadView.setOnClickListener(null);
    uploadView = null;
    editView.setOnClickListener(null);
    editView = null;
  }
}
