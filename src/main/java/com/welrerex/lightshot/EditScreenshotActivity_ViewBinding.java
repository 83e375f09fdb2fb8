/*
 * Binds the editor screen's views for EditScreenshotActivity through ButterKnife. The constructor
 * assigns the drawing view, crop view, control panels, loader and tutorial overlay to the
 * activity's fields. It also attaches click listeners to the colour, orientation, seven
 * drawing-tool buttons and crop buttons. Every tool button routes to the same onPenClick and
 * passes in the view that was tapped. Views that carry listeners are kept in fields so unbind can
 * detach them before clearing the activity's fields and calling the base unbind.
 */
package com.welrerex.lightshot;

import android.support.annotation.UiThread;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerex.lightshot.ui.views.DrawingImageView;
import com.welrerex.lightshot.ui.views.ScreenCropView;

public class EditScreenshotActivity_ViewBinding extends BaseActivity_ViewBinding {
  private EditScreenshotActivity target;

  private View editColorView;

  private View changeOrientationView;

  private View penView;

  private View arrowView;

  private View blurView;

  private View brushView;

  private View textView;

  private View rectangleView;

  private View circleView;

  private View cropButtonView;

  @UiThread
  public EditScreenshotActivity_ViewBinding(EditScreenshotActivity target) {
    // The decor view is the search root, so every id below must be in the activity's inflated
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EditScreenshotActivity_ViewBinding(final EditScreenshotActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.imagePaints = Utils.findRequiredViewAsType(source, R.id.edit_image_paints, "field 'imagePaints'", DrawingImageView.class);
    // This view carries a field, a click handler and a long-click handler; the description string
    // names all three in the error thrown if the id is missing.
    view = Utils.findRequiredView(source, R.id.edit_color, "field 'editColorBtn', method 'onEditColorClick', and method 'onLongEditColorClick'");
    // castView throws if the found view is not an AppCompatImageButton, so the layout must use
    // that class for this id.
    target.editColorBtn = Utils.castView(view, R.id.edit_color, "field 'editColorBtn'", AppCompatImageButton.class);
    editColorView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditColorClick();
      }
    });
    // Not debounced; it returns onLongEditColorClick's result, and returning true consumes the
    // press so no click follows.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongEditColorClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_change_orientation, "field 'changeOrientationBtn' and method 'onLeftHandedClick'");
    target.changeOrientationBtn = Utils.castView(view, R.id.edit_change_orientation, "field 'changeOrientationBtn'", ImageButton.class);
    changeOrientationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLeftHandedClick();
      }
    });
    // These fields are plain views with no listener, so they are not tracked here and unbind only
    // nulls them on the activity.
    target.bottomControls = Utils.findRequiredView(source, R.id.edit_bottom_controls, "field 'bottomControls'");
    target.verticalControls = Utils.findRequiredView(source, R.id.edit_vertical_controls, "field 'verticalControls'");
    target.cropView = Utils.findRequiredViewAsType(source, R.id.edit_screen_crop_layout, "field 'cropView'", ScreenCropView.class);
    target.editorContainer = Utils.findRequiredView(source, R.id.edit_container, "field 'editorContainer'");
    target.contentLoader = Utils.findRequiredViewAsType(source, R.id.content_loader, "field 'contentLoader'", ContentLoadingProgressBar.class);
    target.tutorialBackView = Utils.findRequiredView(source, R.id.block_tutorial_view, "field 'tutorialBackView'");
    view = Utils.findRequiredView(source, R.id.edit_pen, "method 'onPenClick'");
    penView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam hands over the tapped view as an ImageView and throws if it is not one. All
        // seven tool buttons call this same method, so onPenClick must tell tools apart by the
        // view it receives; for example, tapping the arrow button passes the arrow view.
        target.onPenClick(Utils.castParam(p0, "doClick", 0, "onPenClick", 0, ImageView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_arrow, "method 'onPenClick'");
    arrowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPenClick(Utils.castParam(p0, "doClick", 0, "onPenClick", 0, ImageView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_blur, "method 'onPenClick'");
    blurView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPenClick(Utils.castParam(p0, "doClick", 0, "onPenClick", 0, ImageView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_brush, "method 'onPenClick'");
    brushView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPenClick(Utils.castParam(p0, "doClick", 0, "onPenClick", 0, ImageView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_text, "method 'onPenClick'");
    textView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPenClick(Utils.castParam(p0, "doClick", 0, "onPenClick", 0, ImageView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_rectangle, "method 'onPenClick'");
    rectangleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPenClick(Utils.castParam(p0, "doClick", 0, "onPenClick", 0, ImageView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_circle, "method 'onPenClick'");
    circleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPenClick(Utils.castParam(p0, "doClick", 0, "onPenClick", 0, ImageView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_crop, "method 'cropImage'");
    cropButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // cropImage receives the tapped view as a plain View, with no cast.
        target.cropImage(p0);
      }
    });
  }

  @Override
  public void unbind() {
    EditScreenshotActivity target = this.target;
    // A second unbind fails here because the first one already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the activity's fields drops its references to views of the unbound layout.
    target.imagePaints = null;
    target.editColorBtn = null;
    target.changeOrientationBtn = null;
    target.bottomControls = null;
    target.verticalControls = null;
    target.cropView = null;
    target.editorContainer = null;
    target.contentLoader = null;
    target.tutorialBackView = null;

    editColorView.setOnClickListener(null);
    // The colour button is the only view with two listeners, so both are removed.
    editColorView.setOnLongClickListener(null);
    editColorView = null;
    changeOrientationView.setOnClickListener(null);
    changeOrientationView = null;
    penView.setOnClickListener(null);
    penView = null;
    arrowView.setOnClickListener(null);
    arrowView = null;
    blurView.setOnClickListener(null);
    blurView = null;
    brushView.setOnClickListener(null);
    brushView = null;
    textView.setOnClickListener(null);
    textView = null;
    rectangleView.setOnClickListener(null);
    rectangleView = null;
    circleView.setOnClickListener(null);
    circleView = null;
    cropButtonView.setOnClickListener(null);
    cropButtonView = null;

    // The base binding is cleared last, after this class's own fields and listeners.
    super.unbind();
  }
}
