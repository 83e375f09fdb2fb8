/*
 * Extends the base dialog binding so that it also finds the abuse reason list in the dialog view.
 */
package com.welrerex.lightshot.ui.fragments.dialogs;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.internal.Utils;

import com.welrerex.lightshot.R;

public class AbuseDialogFragment_ViewBinding extends BaseDialogFragment_ViewBinding {
  private AbuseDialogFragment target;

  @UiThread
  public AbuseDialogFragment_ViewBinding(AbuseDialogFragment target, View source) {
    // The parent binds the shared frame views first, so they are already set before the list is
    // looked up.
    super(target, source);

    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, R.id.abuse_list, "field 'list'", ListView.class);
  }

  @Override
  public void unbind() {
    // A second unbind throws here. The list field is cleared before the parent clears the shared
    // views and removes the cancel listener.
    AbuseDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;

    super.unbind();
  }
}
