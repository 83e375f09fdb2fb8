/*
 * Implements ButterKnife's binding for LoggerView. It looks up the required views, assigns them to
 * the view's fields, and forwards the switch's checked changes to onSwitchChanged. unbind reverses
 * all of this exactly once.
 */
package com.welrerex.lightshot.utils.logger;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welrerex.lightshot.R;

public class LoggerView_ViewBinding implements Unbinder {
  private LoggerView target;

  private View loggerSwitch;

  @UiThread
  public LoggerView_ViewBinding(LoggerView target) {
    // Uses the view itself as the root for id lookups.
    this(target, target);
  }

  @UiThread
  public LoggerView_ViewBinding(final LoggerView target, View source) {
    this.target = target;

    // findRequiredView throws, naming the field, if the inflated layout lacks the id.
    target.textContainer = Utils.findRequiredView(source, R.id.logger_view, "field 'textContainer'");
    target.text = Utils.findRequiredViewAsType(source, R.id.logger_text, "field 'text'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.logger_switch, "method 'onSwitchChanged'");
    loggerSwitch = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onSwitchChanged(buttonView, isChecked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoggerView target = this.target;
    // A second unbind call fails here, because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textContainer = null;
    target.text = null;

    ((CompoundButton) loggerSwitch).setOnCheckedChangeListener(null);
    loggerSwitch = null;
  }
}
