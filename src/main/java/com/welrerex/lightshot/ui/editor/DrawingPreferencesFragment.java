/*
 * Screen for choosing the drawing color and stroke size on top of the screenshot editor. Colors
 * come from the picker_colors array and appear in a seven-column grid served by the inner
 * ColorsAdapter. Tapping a swatch marks it selected, writes its color to DrawerUtils right away
 * and keeps it in currentColor. Tapping a size button only moves the selected state, kept in
 * previousSize. doneAction commits the size, applies color and size to the current layer while it
 * is still empty, broadcasts set_new_color and goes back; cancel just goes back.
 */
package com.welrerex.lightshot.ui.editor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.welrerex.lightshot.EditScreenshotActivity;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.models.ColorItem;
import com.welrerex.lightshot.models.drawing.ObjectSize;
import com.welrerex.lightshot.ui.BaseFragment;
import com.welrerex.lightshot.utils.DrawerUtils;
import com.welrerex.lightshot.utils.PrefsUtils;

import java.util.ArrayList;

public class DrawingPreferencesFragment extends BaseFragment {
    @BindView(R.id.drawing_prefs_colors_list)
    protected RecyclerView colorsList;
    @BindView(R.id.drawing_prefs_sizes)
    protected LinearLayout sizes;
    @BindView(R.id.toolbar)
    protected View toolbar;
    /**
     * Built once in onCreate, before any views exist; ColorsAdapter reads it, and its onClick
     * changes the selected flags in place.
     */
    private ArrayList<ColorItem> items = new ArrayList<>();
    private ColorsAdapter adapter;
    /**
     * The size button shown as selected; its tag names an ObjectSize constant, which doneAction
     * reads.
     */
    private View previousSize;
    /**
     * Null until a swatch is tapped, in which case doneAction skips the color step.
     */
    private ColorItem currentColor;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] colors = getResources().getStringArray(R.array.picker_colors);
        for (String color : colors) {
            ColorItem ci = new ColorItem();

            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
            // every entry in the array must be a valid color.
            int intColor = Color.parseColor(color);
            ci.color = intColor;
            // The swatch equal to the current DrawerUtils color starts selected; if none matches,
            // none is.
            if (DrawerUtils.getColor() == intColor)
                ci.selected = true;
            items.add(ci);
        }

        adapter = new ColorsAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_drawing_preferences, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Seven swatches per row, filled row by row from top to bottom.
        GridLayoutManager layout = new GridLayoutManager(getActivity(), 7, LinearLayoutManager.VERTICAL, false);
        colorsList.setLayoutManager(layout);
        colorsList.setAdapter(adapter);


        ObjectSize size = DrawerUtils.getObjectSize();
        // The preselected button follows the stored ObjectSize; for a value outside these three,
        // previousSize stays null and doneAction keeps the old size.
        switch (size) {
            case small:
                previousSize = view.findViewById(R.id.drawing_small_size);
                previousSize.setSelected(true);
                previousSize.invalidate();
                break;

            case medium:
                previousSize = view.findViewById(R.id.drawing_medium_size);
                previousSize.setSelected(true);
                previousSize.invalidate();
                break;

            case big:
                previousSize = view.findViewById(R.id.drawing_big_size);
                previousSize.setSelected(true);
                previousSize.invalidate();
                break;
        }

        // Sizes panel goes to the side preferred by the user's handedness
        if (PrefsUtils.isLayoutToRightHandedUser(getActivity())) {
            ((RelativeLayout.LayoutParams) sizes.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_START);
            ((RelativeLayout.LayoutParams) sizes.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        } else {
            ((RelativeLayout.LayoutParams) sizes.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_END);
            ((RelativeLayout.LayoutParams) sizes.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof EditScreenshotActivity) {
            ((EditScreenshotActivity) getActivity()).hideAndroidControls();
        }

        // On each resume the toolbar fades down while the sizes panel and color grid drop in; all
        // three start together, so the toolbar runs 200 ms longer than the other two.
        YoYo.with(Techniques.FadeInDown)
                .duration(700)
                .playOn(toolbar);
        YoYo.with(Techniques.Landing)
                .duration(500)
                .playOn(sizes);
        YoYo.with(Techniques.Landing)
                .duration(500)
                .playOn(colorsList);
    }

    @OnClick({R.id.drawing_small_size, R.id.drawing_medium_size, R.id.drawing_big_size})
    protected void onSizeClicked(View v) {
        // previousSize is null when the stored size matched none of the buttons, leaving nothing
        // to clear.
        if (previousSize != null) {
            previousSize.setSelected(false);
            previousSize.invalidate();
        }
        // Only the visual selection changes here; the size is committed in doneAction.
        previousSize = v;
        previousSize.setSelected(true);
        previousSize.invalidate();
    }

    @Override
    public void onDestroy() {
        // This runs however the screen is left, done or cancel, so painting and the editor
        // controls always come back.
        super.onDestroy();
        ((EditScreenshotActivity) getActivity()).enablePaint();
        ((EditScreenshotActivity) getActivity()).showControlsAnimation();
    }

    @OnClick({R.id.action_done, R.id.prefs_clickable_done})
    protected void doneAction() {
        // The layer takes the new color only while it is empty, so an object that already has
        // content keeps its color.
        if (currentColor != null) {
            DrawerUtils.setColor(currentColor.color);
            if ((DrawerUtils.getCurrentImage() != null) && (DrawerUtils.getCurrentImage().getCurrentLayer() != null) && DrawerUtils.getCurrentImage().getCurrentLayer().isEmpty()
                    )
                DrawerUtils.getCurrentImage().getCurrentLayer().setColor(currentColor.color);
        }
        if (previousSize != null) {
            // The button's tag must be the exact name of an ObjectSize constant, or valueOf throws
            // IllegalArgumentException; a tag "medium" maps to ObjectSize.medium.
            ObjectSize size = ObjectSize.valueOf((String) previousSize.getTag());
            DrawerUtils.setObjectSize(size);
            // The stroke width is derived from the chosen size through getLineSize, then read back
            // with getSize for the layer below.
            DrawerUtils.setSize(DrawerUtils.getLineSize(previousSize.getContext(), size));

            if ((DrawerUtils.getCurrentImage() != null) && (DrawerUtils.getCurrentImage().getCurrentLayer() != null) && DrawerUtils.getCurrentImage().getCurrentLayer().isEmpty()
                    )
                DrawerUtils.getCurrentImage().getCurrentLayer().setSize(DrawerUtils.getSize());
        }

        if (DrawerUtils.getCurrentImage() != null) {
            // The broadcast is sent only while an image is being edited.
            getActivity().sendBroadcast(new Intent("set_new_color"));
        }

        getActivity().onBackPressed();
    }

    @OnClick(R.id.action_cancel)
    protected void cancelAction() {
        getActivity().onBackPressed();
    }


    /**
     * Holder for one swatch; item is the ColorItem it shows, which ColorsAdapter.onClick reads
     * through the view's tag.
     */
    protected class ColorViewHolder extends RecyclerView.ViewHolder {
        private ColorItem item;

        public ColorViewHolder(View itemView) {
            super(itemView);
        }

        public void bindView(final ColorItem item) {
            this.item = item;
            // Storing the holder as the view's tag lets the one shared click listener find the
            // item from the clicked view.
            itemView.setTag(this);
            itemView.setBackground(bindColor(item));

            // Each swatch is half of bottom_controls_height in width and height, with a fifth of
            // it as margin on every side; for 100 px that gives a 50 px circle with 20 px margins,
            // so 90 px per cell.
            int size = getResources().getDimensionPixelSize(R.dimen.bottom_controls_height);

            GridLayoutManager.LayoutParams params = new GridLayoutManager.LayoutParams(GridLayoutManager.LayoutParams.MATCH_PARENT, GridLayoutManager.LayoutParams.MATCH_PARENT);
            params.height = params.width = (int) (size * 0.5);
            int margins = (int) (size * 0.2);
            params.setMargins(margins, margins, margins, margins);
            itemView.setLayoutParams(params);

            // The view's selected state follows the DrawerUtils color, while the ring drawn in
            // bindColor follows item.selected.
            if (DrawerUtils.getColor() == item.color)
                itemView.setSelected(true);
        }

        // A selected color gets an extra white ring drawn behind it
        private LayerDrawable bindColor(ColorItem item) {
            // One layer normally and two when selected, so the colored circle always sits at the
            // last index; when selected, the white ring is at 0 and the color at 1.
            Drawable[] layers = new Drawable[item.selected ? 2 : 1];
            if (item.selected) {
                ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
                drawable.setIntrinsicWidth(60);
                drawable.setIntrinsicHeight(60);
                drawable.getPaint().setColor(Color.WHITE);
                layers[0] = drawable;
            }

            ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
            drawable.setIntrinsicWidth(40);
            drawable.setIntrinsicHeight(40);
            drawable.setPadding(10, 10, 10, 10);
            drawable.getPaint().setColor(item.color);
            layers[layers.length - 1] = drawable;

            LayerDrawable layerDrawable = new LayerDrawable(layers);
            // Layer 0 fills the whole bounds; for a selected swatch the color layer is inset 10 px
            // per side, so the white ring shows around it.
            layerDrawable.setLayerInset(0, 0, 0, 0, 0);
            if (item.selected)
                layerDrawable.setLayerInset(1, 10, 10, 10, 10);
            return layerDrawable;
        }
    }

    protected class ColorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each swatch is a plain View whose whole look is its background drawable; the adapter
            // itself is the one listener for every swatch.
            View view = new View(parent.getContext());
            view.setOnClickListener(this);
            return new ColorViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ColorViewHolder) holder).bindView(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onClick(View v) {

            // The tag set in bindView leads back to the holder; a view not yet bound gives null,
            // and then the selections are only cleared.
            ColorViewHolder holder = (ColorViewHolder) v.getTag();
            // Clearing every flag first keeps at most one swatch selected.
            for (ColorItem item : items)
                item.selected = false;

            if (holder != null) {
                holder.item.selected = true;
                DrawerUtils.setColor(holder.item.color);
                if (previousSize != null)
                    previousSize.invalidate();
                currentColor = holder.item;
            }

            // Rebinding every row redraws the rings from the updated selected flags.
            notifyDataSetChanged();
        }
    }
}
