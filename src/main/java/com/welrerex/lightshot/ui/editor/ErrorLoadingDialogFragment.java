package com.welrerex.lightshot.ui.editor;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.OnClick;

import com.welrerex.lightshot.R;
import com.welrerex.lightshot.ui.fragments.dialogs.BaseDialogFragment;

/**
 * Tells that the image could not be opened in the editor; OK closes the editor, which has
 * nothing to show.
 */
public class ErrorLoadingDialogFragment extends BaseDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back would leave an empty editor open, so only OK closes the dialog.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout dataContainer = view.findViewById(R.id.dialog_data_container);
        TextView message = new TextView(inflater.getContext());
        message.setText(R.string.loading_image_desc);
        dataContainer.addView(message);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title.setText(R.string.loading_image_error);
        cancelBtn.setVisibility(View.GONE);
        okBtn.setText(R.string.ok);
    }

    @OnClick(R.id.dialog_ok)
    protected void onOkClick() {
        dismiss();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
