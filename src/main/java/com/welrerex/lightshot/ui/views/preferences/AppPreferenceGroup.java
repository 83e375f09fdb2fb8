/*
 * Preference group whose title row is restyled each time it is bound: black text at 70% opacity,
 * 14sp, in a medium sans-serif face from API 21 and a black-weight sans-serif face before that.
 * The constructors only pass their arguments to PreferenceGroup.
 */
package com.welrerex.lightshot.ui.views.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceGroup;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.welrerex.lightshot.R;

public class AppPreferenceGroup extends PreferenceGroup {
    /**
     * PreferenceGroup has this four-argument form only from API 21, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AppPreferenceGroup(Context context, AttributeSet attrs,
                              int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AppPreferenceGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AppPreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        // Styling runs after super.onBindView so that it overrides whatever the superclass applied
        // to the title.
        super.onBindView(view);

        TextView titleView = view.findViewById(android.R.id.title);
        titleView.setTextColor(getContext().getResources().getColor(R.color.black));
        titleView.setAlpha(0.7f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        } else {
            titleView.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }
}
