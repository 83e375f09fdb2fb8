/*
 * Binds AddTextDialogFragment to its view: after the base dialog binding runs, it sets textValue
 * and sends debounced clicks on dialog_ok to onOkClick. unbind undoes this and then lets the base
 * binding clear its own fields.
 */
package com.welrerex.lightshot.ui.editor;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerex.lightshot.R;
import com.welrerex.lightshot.ui.fragments.dialogs.BaseDialogFragment_ViewBinding;

public class AddTextDialogFragment_ViewBinding extends BaseDialogFragment_ViewBinding {
    private AddTextDialogFragment target;

    /**
     * Kept so unbind can detach the listener from the same view.
     */
    private View view2131296378;

    @UiThread
    public AddTextDialogFragment_ViewBinding(final AddTextDialogFragment target, View source) {
        super(target, source);

        this.target = target;

        View view;
        target.textValue = Utils.findRequiredViewAsType(source, R.id.add_text_value, "field 'textValue'", EditText.class);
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
        AddTextDialogFragment target = this.target;
        // A second unbind fails fast, because the first call cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.textValue = null;

        view2131296378.setOnClickListener(null);
        view2131296378 = null;

        // The base binding is cleared last, after this class's own fields.
        super.unbind();
    }
}
