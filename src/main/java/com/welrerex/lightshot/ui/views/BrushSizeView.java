/*
 * Shows a brush-size swatch drawn entirely by its LayerDrawable background. Its second layer is
 * tinted with the current drawing color while selected and grey otherwise. At construction the
 * inner layer is also inset according to the line size of the ObjectSize named in the view's tag.
 * invalidate repeats only the tinting, so the swatch follows selection changes, while the inset is
 * set once.
 */
package com.welrerex.lightshot.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.welrerex.lightshot.R;
import com.welrerex.lightshot.models.drawing.ObjectSize;
import com.welrerex.lightshot.utils.DrawerUtils;

public class BrushSizeView extends View {

    public BrushSizeView(Context context) {
        super(context);
        init();
    }

    public BrushSizeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BrushSizeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BrushSizeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Requires layer 1 to be a GradientDrawable, or the cast throws, and the tag to be a String
     * naming an ObjectSize constant, or valueOf throws. A background that is not a LayerDrawable
     * leaves the view untouched.
     */
    private void init() {
        Drawable backgroundDrawable = getBackground();

        if (backgroundDrawable instanceof LayerDrawable) {
            LayerDrawable layerBg = (LayerDrawable) backgroundDrawable;

            Drawable layer2 = layerBg.getDrawable(1);

            if (isSelected()) {
                ((GradientDrawable) layer2).setColor(DrawerUtils.getColor());
            } else {
                ((GradientDrawable) layer2).setColor(getResources().getColor(R.color.grey_gerry));
            }

            ObjectSize size = ObjectSize.valueOf((String) getTag());

            // inset of the inner layer derived from the line size of the tagged size
            int inset = (int) (DrawerUtils.getVisiblePrefLineSize(getContext(), size) / 5.0F);
            // For example, a visible line size of 12 gives 12 / 5.0 = 2.4, truncated to 2 pixels
            // on every side, so a larger size leaves a smaller inner layer.
            layerBg.setLayerInset(1, inset, inset, inset, inset);
        }
    }

    /**
     * Runs on every redraw request, so a change to the selected state or the drawing color shows
     * on the next draw without rebuilding the background.
     */
    @Override
    public void invalidate() {
        Drawable backgroundDrawable = getBackground();

        if (backgroundDrawable instanceof LayerDrawable) {
            LayerDrawable layerBg = (LayerDrawable) backgroundDrawable;

            Drawable layer2 = layerBg.getDrawable(1);

            if (isSelected()) {
                ((GradientDrawable) layer2).setColor(DrawerUtils.getColor());
            } else {
                ((GradientDrawable) layer2).setColor(getResources().getColor(R.color.grey_gerry));
            }
        }

        // Called after the recolor so the redraw it schedules already uses the new color.
        super.invalidate();
    }
}
