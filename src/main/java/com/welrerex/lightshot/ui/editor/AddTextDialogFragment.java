/*
 * Dialog for entering the text of a text drawing object on the image being edited. On opening, it
 * fills the field from the current layer when that layer is a TextDrawingObject. OK copies the
 * field back into that layer, while Cancel deletes the current layer. However the dialog ends,
 * onDestroy broadcasts ADD_TEXT_DIALOG_FINISHED_BROADCAST so receivers learn it has closed.
 */
package com.welrerex.lightshot.ui.editor;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.welrerex.lightshot.EditScreenshotActivity;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.models.DrawingImage;
import com.welrerex.lightshot.models.drawing.objects.BaseDrawingObject;
import com.welrerex.lightshot.models.drawing.objects.TextDrawingObject;
import com.welrerex.lightshot.ui.fragments.dialogs.BaseDialogFragment;
import com.welrerex.lightshot.utils.DrawerUtils;

public class AddTextDialogFragment extends BaseDialogFragment {
    /**
     * Action of the broadcast sent from onDestroy, whichever button closed the dialog.
     */
    public static final String ADD_TEXT_DIALOG_FINISHED_BROADCAST = "intent_add_text_dialog_finished";
    @BindView(R.id.add_text_value)
    protected EditText textValue;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The base dialog layout provides dialog_data_container; the text field layout is inflated
        // into it, so textValue can be bound only once this view exists.
        FrameLayout data_container = view.findViewById(R.id.dialog_data_container);
        data_container.addView(inflater.inflate(R.layout.view_add_text, data_container, false));


        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // icon, title and okBtn come from the base dialog; this dialog hides the header and
        // relabels the OK button.
        icon.setVisibility(View.GONE);
        title.setVisibility(View.GONE);
        okBtn.setText(R.string.set);
        DrawingImage img = DrawerUtils.getCurrentImage();
        // With no image being edited, the field stays empty.
        if (img == null)
            return;

        BaseDrawingObject baseObject = img.getCurrentLayer();
        if (baseObject instanceof TextDrawingObject)
            textValue.setText(((TextDrawingObject) baseObject).getText());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof EditScreenshotActivity) {
            ((EditScreenshotActivity) getActivity()).hideAndroidControls();
        }
    }

    @Override
    protected void onCancelClick() {
        if (DrawerUtils.getCurrentImage() != null) {
            // Cancel deletes the current layer, whatever its type, before closing.
            DrawerUtils.getCurrentImage().deleteCurrentLayer();
        }
        super.onCancelClick();
    }

    @OnClick(R.id.dialog_ok)
    protected void onOkClick() {
        if (DrawerUtils.getCurrentImage() != null) {
            BaseDrawingObject baseObject = DrawerUtils.getCurrentImage().getCurrentLayer();
            // Only a text layer receives the entered text; for any other layer the input is
            // dropped, but the dialog still closes.
            if (baseObject instanceof TextDrawingObject)
                ((TextDrawingObject) baseObject).setText(textValue.getText().toString());
        }
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sent from onDestroy, so it fires whenever the fragment is destroyed, not just after the
        // two buttons.
        getActivity().sendBroadcast(new Intent(ADD_TEXT_DIALOG_FINISHED_BROADCAST));
    }
}
