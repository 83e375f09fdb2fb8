/*
 * Looks up four required views in a root view and assigns them to a ScreenshotViewerActivity's
 * fields, on top of the views bound by the base binding; unbind nulls those fields again and then
 * lets the base class clear its own.
 */
package com.welrerex.lightshot;

import android.support.annotation.UiThread;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.internal.Utils;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class ScreenshotViewerActivity_ViewBinding extends BaseActivity_ViewBinding {
  private ScreenshotViewerActivity target;

  @UiThread
  public ScreenshotViewerActivity_ViewBinding(ScreenshotViewerActivity target) {
    // With no root given, the activity window's decor view is searched, so the content view must
    // already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ScreenshotViewerActivity_ViewBinding(ScreenshotViewerActivity target, View source) {
    super(target, source);

    this.target = target;

    target.photo = Utils.findRequiredViewAsType(source, R.id.photo_view, "field 'photo'", SubsamplingScaleImageView.class);
    target.contentLoader = Utils.findRequiredViewAsType(source, R.id.content_loader, "field 'contentLoader'", ContentLoadingProgressBar.class);
    target.adsViewContainer = Utils.findRequiredViewAsType(source, R.id.adsContainer, "field 'adsViewContainer'", RelativeLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    ScreenshotViewerActivity target = this.target;
    // A second unbind finds target null and throws, so each binding can be cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.photo = null;
    target.contentLoader = null;
    target.adsViewContainer = null;
    target.toolbar = null;

    super.unbind();
  }
}
