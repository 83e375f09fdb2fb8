/*
 * Binds ErrorLoadingDialogFragment on top of the base dialog binding and sends debounced clicks on
 * dialog_ok to its onOkClick. unbind detaches that listener, then lets the base binding clear its
 * own fields.
 */
package com.welrerex.lightshot.ui.editor;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerex.lightshot.R;
import com.welrerex.lightshot.ui.fragments.dialogs.BaseDialogFragment_ViewBinding;

public class ErrorLoadingDialogFragment_ViewBinding extends BaseDialogFragment_ViewBinding {
    private ErrorLoadingDialogFragment target;

    /**
     * Held so unbind can remove the listener set in the constructor.
     */
    private View view2131296378;

    @UiThread
    public ErrorLoadingDialogFragment_ViewBinding(final ErrorLoadingDialogFragment target, View source) {
        super(target, source);

        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.dialog_ok, "method 'onOkClick'");
        view2131296378 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onOkClick();
            }
        });
    }

    @Override
    public void unbind() {
        ErrorLoadingDialogFragment target = this.target;
        // Calling unbind twice fails, because the first call cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;


        view2131296378.setOnClickListener(null);
        view2131296378 = null;

        super.unbind();
    }
}
