/*
 * A dialog that asks the user to rate the app, built by placing its own content view into the base
 * dialog's data container. Pressing OK shows a short snackbar on the activity's content view and
 * closes the dialog. The cancel button is handled by the base binding.
 */
package com.welrerex.lightshot.ui.fragments.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.OnClick;

import com.welrerex.lightshot.R;

public class RateAppDialogFragment
        extends BaseDialogFragment {

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The content is inflated with attachToRoot false and then added by hand, so it is
        // attached to the container exactly once.
        View dialogView = super.onCreateView(inflater, container, savedInstanceState);
        final FrameLayout dataContainer = dialogView.findViewById(R.id.dialog_data_container);
        final View v = inflater.inflate(R.layout.view_rateapp_dialog_content, dataContainer, false);
        dataContainer.addView(v);
        return dialogView;
    }

    /**
     * Called from the generated binding's click listener on the OK button. getActivity() has to be
     * non-null here because the snackbar is anchored to the activity's content view.
     */
    @OnClick(R.id.dialog_ok)
    protected void okClick() {
        Snackbar.make(getActivity().findViewById(android.R.id.content), "comming soon", Snackbar.LENGTH_SHORT).show();
        dismiss();
    }
}
