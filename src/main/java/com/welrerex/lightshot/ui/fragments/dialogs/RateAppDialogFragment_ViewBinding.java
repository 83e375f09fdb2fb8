/*
 * Adds the rate dialog's OK click handler on top of the shared frame bindings that the parent
 * class sets up.
 */
package com.welrerex.lightshot.ui.fragments.dialogs;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerex.lightshot.R;

public class RateAppDialogFragment_ViewBinding extends BaseDialogFragment_ViewBinding {
  private RateAppDialogFragment target;

  /**
   * Held so unbind can detach the click listener.
   */
  private View okView;

  @UiThread
  public RateAppDialogFragment_ViewBinding(final RateAppDialogFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Found with findRequiredView alone because no fragment field is needed; the parent has
    // already stored the same view in okBtn.
    view = Utils.findRequiredView(source, R.id.dialog_ok, "method 'okClick'");
    okView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.okClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Clearing target makes a second unbind throw here before the parent's own check runs. The OK
    // listener is removed before the parent clears the shared fields and the cancel listener.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    okView.setOnClickListener(null);
    okView = null;

    super.unbind();
  }
}
