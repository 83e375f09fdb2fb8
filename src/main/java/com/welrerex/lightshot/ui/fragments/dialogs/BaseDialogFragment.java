package com.welrerex.lightshot.ui.fragments.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.welrerex.lightshot.R;

/**
 * Dialog frame with an icon, a title, cancel and OK. Subclasses add their content to
 * dialog_data_container in onCreateView; the views are bound in onViewCreated, after that content
 * is in place, so subclasses use the fields after super.onViewCreated.
 */
public class BaseDialogFragment extends DialogFragment {
    @BindView(R.id.dialog_icon)
    protected ImageView icon;

    @BindView(R.id.dialog_title)
    protected TextView title;

    @BindView(R.id.dialog_cancel)
    protected Button cancelBtn;

    @BindView(R.id.dialog_ok)
    protected Button okBtn;

    private Unbinder unbinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout draws its own title.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
    }

    @OnClick(R.id.dialog_cancel)
    protected void onCancelClick() {
        dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }
}
