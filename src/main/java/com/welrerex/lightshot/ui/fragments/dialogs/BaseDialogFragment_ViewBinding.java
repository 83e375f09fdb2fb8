/*
 * Binds the shared dialog frame. The icon, title, cancel and OK buttons are found in the dialog
 * view and stored on the fragment, and cancel clicks are forwarded to onCancelClick. unbind
 * reverses this by clearing the fields and removing the listener. Subclass bindings call it as the
 * last step of their own unbind.
 */
package com.welrerex.lightshot.ui.fragments.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerex.lightshot.R;

public class BaseDialogFragment_ViewBinding implements Unbinder {
  private BaseDialogFragment target;

  /**
   * Kept apart from target.cancelBtn so unbind can still reach the view to remove its listener
   * after the fragment's fields are cleared.
   */
  private View cancelBtnView;

  @UiThread
  public BaseDialogFragment_ViewBinding(final BaseDialogFragment target, View source) {
    this.target = target;

    target.icon = Utils.findRequiredViewAsType(source, R.id.dialog_icon, "field 'icon'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.dialog_title, "field 'title'", TextView.class);
    View view;
    // The view is looked up once and then cast, so the same lookup serves both the field and the
    // click handler.
    view = Utils.findRequiredView(source, R.id.dialog_cancel, "field 'cancelBtn' and method 'onCancelClick'");
    target.cancelBtn = Utils.castView(view, R.id.dialog_cancel, "field 'cancelBtn'", Button.class);
    cancelBtnView = view;
    // Butter Knife's debouncing listener ignores further clicks until it re-enables itself on a
    // later main-thread pass, so a fast double tap calls onCancelClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
    // Only the OK field is bound here; subclass bindings decide what a click on the OK button
    // does.
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.dialog_ok, "field 'okBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icon = null;
    target.title = null;
    target.cancelBtn = null;
    target.okBtn = null;

    // The stored view is used here because the fragment's cancelBtn field has already been nulled
    // above.
    cancelBtnView.setOnClickListener(null);
    cancelBtnView = null;
  }
}
