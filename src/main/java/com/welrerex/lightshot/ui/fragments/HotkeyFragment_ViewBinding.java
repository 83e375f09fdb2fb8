/*
 * Wires a HotkeyFragment to its layout. The constructor finds the image view and two clickable
 * views in the source view, stores the image in the fragment, and routes clicks to onClick and
 * onClick2 through debounced listeners. unbind reverses all of it.
 */
package com.welrerex.lightshot.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerex.lightshot.R;

public class HotkeyFragment_ViewBinding implements Unbinder {
  private HotkeyFragment target;

  private View view7f0900b2;

  private View view7f09003f;

  @UiThread
  public HotkeyFragment_ViewBinding(final HotkeyFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent, and the quoted text names the member in that
    // error.
    target.image = Utils.findRequiredView(source, R.id.hotkey_image, "field 'image'");
    view = Utils.findRequiredView(source, R.id.hotkey_container, "method 'onClick'");
    view7f0900b2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_ok, "method 'onClick2'");
    view7f09003f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick2();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HotkeyFragment target = this.target;
    // A second unbind throws, since target is set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;

    // Listeners are removed so the views no longer hold the fragment.
    view7f0900b2.setOnClickListener(null);
    view7f0900b2 = null;
    view7f09003f.setOnClickListener(null);
    view7f09003f = null;
  }
}
