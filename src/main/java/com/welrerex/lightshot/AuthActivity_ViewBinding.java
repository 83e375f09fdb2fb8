/*
 * Binds the views AuthActivity needs through ButterKnife. The constructor finds the ads container
 * and five buttons inside a source view and stores the container on the activity. Each button gets
 * a debounced click listener that calls the matching activity method. The button views are kept in
 * fields so that unbind can detach those listeners and then let the base binding finish.
 */
package com.welrerex.lightshot;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AuthActivity_ViewBinding extends BaseActivity_ViewBinding {
  private AuthActivity target;

  private View getFromGalleryBtnView;

  private View authFabView;

  private View openSettingsView;

  private View viaGoogleBtnView;

  private View viaFacebookBtnView;

  @UiThread
  public AuthActivity_ViewBinding(AuthActivity target) {
    // Uses the window's decor view as the search root, so each id below has to be somewhere in the
    // activity's inflated layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AuthActivity_ViewBinding(final AuthActivity target, View source) {
    // The base binding runs first; each findRequired call below throws if its id is absent, so a
    // layout missing one of these ids fails at bind time rather than on a click.
    super(target, source);

    this.target = target;

    View view;
    target.adsViewContainer = Utils.findRequiredViewAsType(source, R.id.adsContainer, "field 'adsViewContainer'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.auth_get_from_gallery_btn, "method 'onSelectFromGalleryClick'");
    getFromGalleryBtnView = view;
    // A debounced listener ignores further debounced clicks until the main thread re-enables them,
    // so a quick double tap calls the activity method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectFromGalleryClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.auth_fab, "method 'onImageCaptureClick'");
    authFabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImageCaptureClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.auth_open_settings, "method 'onSettingsClick'");
    openSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.auth_via_google_btn, "method 'signViaGoogle'");
    viaGoogleBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signViaGoogle();
      }
    });
    view = Utils.findRequiredView(source, R.id.auth_via_facebook_btn, "method 'onFbLoginClick'");
    viaFacebookBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFbLoginClick();
      }
    });
  }

  @Override
  public void unbind() {
    AuthActivity target = this.target;
    // A second unbind fails here because the first one already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.adsViewContainer = null;

    // Each anonymous listener captures the final target, so removing the listeners stops the views
    // from holding the activity after unbind.
    getFromGalleryBtnView.setOnClickListener(null);
    getFromGalleryBtnView = null;
    authFabView.setOnClickListener(null);
    authFabView = null;
    openSettingsView.setOnClickListener(null);
    openSettingsView = null;
    viaGoogleBtnView.setOnClickListener(null);
    viaGoogleBtnView = null;
    viaFacebookBtnView.setOnClickListener(null);
    viaFacebookBtnView = null;

    // The base binding is cleared last, after this class's own fields and listeners.
    super.unbind();
  }
}
