/*
 * Wires DrawingPreferencesFragment to its inflated view. Three fields are filled by id, and six
 * debounced click listeners forward taps: the three size buttons go to onSizeClicked with the
 * tapped view, the two done controls go to doneAction, and the cancel control goes to
 * cancelAction. Each wired view is kept in a field so unbind can remove its listener and drop the
 * reference. Unlike the dialog bindings, it extends no base binding.
 */
package com.welrerex.lightshot.ui.editor;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerex.lightshot.R;

public class DrawingPreferencesFragment_ViewBinding implements Unbinder {
    private DrawingPreferencesFragment target;

    /**
     * One field per view that got a listener; unbind clears them in the same order they were set.
     */
    private View view2131296276;
    private View view2131296280;
    private View view2131296384;
    private View view2131296385;
    private View view2131296388;
    private View view2131296510;

    @UiThread
    public DrawingPreferencesFragment_ViewBinding(final DrawingPreferencesFragment target, View source) {
        this.target = target;

        View view;
        // Each required lookup fails when the id is not found, and the quoted text names the field
        // or method in the error message.
        target.colorsList = Utils.findRequiredViewAsType(source, R.id.drawing_prefs_colors_list, "field 'colorsList'", RecyclerView.class);
        target.sizes = Utils.findRequiredViewAsType(source, R.id.drawing_prefs_sizes, "field 'sizes'", LinearLayout.class);
        target.toolbar = Utils.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
        view = Utils.findRequiredView(source, R.id.drawing_small_size, "method 'onSizeClicked'");
        view2131296388 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // p0 is the tapped button, which onSizeClicked keeps as the new selection and
                // doneAction later reads the size tag from.
                target.onSizeClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.drawing_medium_size, "method 'onSizeClicked'");
        view2131296385 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSizeClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.drawing_big_size, "method 'onSizeClicked'");
        view2131296384 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSizeClicked(p0);
            }
        });
        // Two views, action_done and prefs_clickable_done, both lead to doneAction.
        view = Utils.findRequiredView(source, R.id.action_done, "method 'doneAction'");
        view2131296280 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.doneAction();
            }
        });
        view = Utils.findRequiredView(source, R.id.prefs_clickable_done, "method 'doneAction'");
        view2131296510 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.doneAction();
            }
        });
        view = Utils.findRequiredView(source, R.id.action_cancel, "method 'cancelAction'");
        view2131296276 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.cancelAction();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        DrawingPreferencesFragment target = this.target;
        // A second unbind fails fast, because the first call cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling these fields lets the fragment let go of its views after unbinding.
        target.colorsList = null;
        target.sizes = null;
        target.toolbar = null;

        view2131296388.setOnClickListener(null);
        view2131296388 = null;
        view2131296385.setOnClickListener(null);
        view2131296385 = null;
        view2131296384.setOnClickListener(null);
        view2131296384 = null;
        view2131296280.setOnClickListener(null);
        view2131296280 = null;
        view2131296510.setOnClickListener(null);
        view2131296510 = null;
        view2131296276.setOnClickListener(null);
        view2131296276 = null;
    }
}
