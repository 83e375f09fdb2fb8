package com.welrerex.lightshot.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.OnClick;

import com.welrerex.lightshot.R;
import com.welrerex.lightshot.ui.BaseFragment;

/**
 * Full-screen hint about the screenshot hotkey. A tap anywhere or on OK closes it and runs the
 * callback, which moves a tutorial queue on to its next item.
 */
public class HotkeyFragment extends BaseFragment {
    @BindView(R.id.hotkey_image)
    protected View image;

    private Runnable callback;

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hotkey, container, false);
    }

    @OnClick(R.id.hotkey_container)
    protected void onClick() {
        close();
    }

    @OnClick(R.id.button_ok)
    protected void onClick2() {
        close();
    }

    // Tutorial adds this fragment to the back stack, so popping it removes it.
    private void close() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
        if (callback != null) {
            callback.run();
        }
    }
}
