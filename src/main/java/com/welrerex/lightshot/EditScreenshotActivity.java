/*
 * Runs the screenshot editor screen. onCreate binds the views, registers editorReceiver and starts
 * LoadingImageIntoEditorTask on the intent's URI. Each onLoadSuccess adds the image to DrawerUtils
 * and maps it to its bitmap in bitmaps, which the receiver uses to swap the shown bitmap after
 * undo or redo. The crop button renders and cuts the current image on a background task and feeds
 * the new file back through the same loader. Save, share and upload render the current image after
 * exportImage decides whether its temporary file can be reused. invalidateOptionsMenu follows each
 * change, so the undo, redo and export items track DrawerUtils' state.
 */
package com.welrerex.lightshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.AppCompatImageButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.DrawingImage;
import com.welrerex.lightshot.models.Screenshot;
import com.welrerex.lightshot.models.drawing.BrushType;
import com.welrerex.lightshot.models.drawing.DrawingPoint;
import com.welrerex.lightshot.models.drawing.objects.BaseDrawingObject;
import com.welrerex.lightshot.models.drawing.objects.TextDrawingObject;
import com.welrerex.lightshot.server.ImageUploader;
import com.welrerex.lightshot.ui.editor.AddTextDialogFragment;
import com.welrerex.lightshot.ui.editor.DrawingPreferencesFragment;
import com.welrerex.lightshot.ui.editor.ErrorLoadingDialogFragment;
import com.welrerex.lightshot.ui.editor.LoadingImageIntoEditorTask;
import com.welrerex.lightshot.ui.tutorial.Tutorial;
import com.welrerex.lightshot.ui.tutorial.TutorialQueue;
import com.welrerex.lightshot.ui.views.DrawingImageView;
import com.welrerex.lightshot.ui.views.ScreenCropView;
import com.welrerex.lightshot.utils.DrawerUtils;
import com.welrerex.lightshot.utils.NotificationUtils;
import com.welrerex.lightshot.utils.PrefsUtils;
import com.welrerex.lightshot.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The editor: loads an image into DrawerUtils, draws layers on it with the seven tools, crops it,
 * steps through undo and redo, and saves, shares or uploads the result.
 * Layers keep their points in the shown bitmap's pixels, so every render to the original image
 * gets an identity screen matrix and only the image's originalScale.
 */
public class EditScreenshotActivity extends BaseActivity implements LoadingImageIntoEditorTask.ImageLoaderCallback {
    /**
     * Authority for FileProvider.getUriForFile, used both for the captured file in openEditor and
     * for each crop file from writeCrop; it has to match the provider the app declares.
     */
    private static final String FILE_PROVIDER = "com.welrerex.lightshot.fileprovider";

    @BindView(R.id.edit_image_paints)
    protected DrawingImageView imagePaints;
    @BindView(R.id.edit_color)
    protected AppCompatImageButton editColorBtn;
    @BindView(R.id.edit_change_orientation)
    protected ImageButton changeOrientationBtn;
    @BindView(R.id.edit_bottom_controls)
    protected View bottomControls;
    @BindView(R.id.edit_vertical_controls)
    protected View verticalControls;
    /**
     * Hidden until the first crop tap; cropImage and onBackPressed read its visibility as the
     * crop-mode flag.
     */
    @BindView(R.id.edit_screen_crop_layout)
    protected ScreenCropView cropView;
    @BindView(R.id.edit_container)
    protected View editorContainer;
    @BindView(R.id.content_loader)
    protected ContentLoadingProgressBar contentLoader;
    /**
     * Shown only while the editor tutorials run, and hidden again by their completion runnable.
     */
    @BindView(R.id.block_tutorial_view)
    protected View tutorialBackView;

    // bitmap shown for each image of DrawerUtils' history, so undo and redo can switch back
    private final Map<DrawingImage, Bitmap> bitmaps = new IdentityHashMap<>();
    private final Tutorial tutorial = new Tutorial();
    // the image whose temporary file is the copy saved in Pictures/Lightshot
    private DrawingImage localImage;
    /**
     * The tool button drawn as selected, or null when none is; selectTool unselects it before
     * marking another.
     */
    private ImageView selectedTool;

    /**
     * "update_image_screen" (undo or redo moved to another image), "set_new_color" (the colour
     * and size panel is done) and the text dialog's end.
     */
    private final BroadcastReceiver editorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog's end is checked first; after any of the three actions the view is
            // redrawn and the menu re-prepared.
            if (AddTextDialogFragment.ADD_TEXT_DIALOG_FINISHED_BROADCAST.equals(intent.getAction())) {
                placeText();
            } else if ("update_image_screen".equals(intent.getAction())) {
                // get returns null for an image that never went through onLoadSuccess.
                imagePaints.setImageBitmap(bitmaps.get(DrawerUtils.getCurrentImage()));
            } else {
                editColorBtn.setColorFilter(DrawerUtils.getColor());
            }
            imagePaints.invalidate();
            invalidateOptionsMenu();
        }
    };

    public static Intent getCallingIntent(Context context, Uri image) {
        Intent intent = new Intent(context, EditScreenshotActivity.class);
        intent.setData(image);
        // The read grant lets the editor open a content URI, such as a FileProvider one, that
        // another component passes in.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** Opens the editor from a service on a captured file (in the cache dir). */
    public static void openEditor(Context context, File image) {
        Intent intent = getCallingIntent(context, FileProvider.getUriForFile(context, FILE_PROVIDER, image));
        // Starting an activity from a non-activity context, such as a service, requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_screenshot);
        // Fills the @BindView fields and the toolbar used on the next line, so it must follow
        // setContentView.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close);

        // Set up before any image is added; onDestroy calls cleanAll on DrawerUtils.
        DrawerUtils.init(this);
        editColorBtn.setColorFilter(DrawerUtils.getColor());
        placeControls();
        // Layer changes inside the view only need the menu re-prepared, so undo and redo
        // enablement follows them.
        imagePaints.setOnLayerChanged(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
        IntentFilter filter = new IntentFilter("update_image_screen");
        filter.addAction("set_new_color");
        filter.addAction(AddTextDialogFragment.ADD_TEXT_DIALOG_FINISHED_BROADCAST);
        // Unregistered only in onDestroy, so these broadcasts are handled for the activity's whole
        // life, in the background too.
        registerReceiver(editorReceiver, filter);

        contentLoader.show();
        // With no data URI there is nothing to load; onLoadFailed then shows the error dialog
        // because no image is current yet.
        if (getIntent().getData() == null) {
            onLoadFailed();
        } else {
            new LoadingImageIntoEditorTask(getIntent().getData(), this).execute(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideAndroidControls();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before DrawerUtils.cleanAll, so no broadcast arrives after
        // DrawerUtils is cleared.
        tutorial.destroyViews();
        unregisterReceiver(editorReceiver);
        DrawerUtils.cleanAll();
        super.onDestroy();
    }

    @Override
    public void onLoadSuccess(Bitmap loadedBitmap, DrawingImage img) {
        // The load is asynchronous and can finish after the activity is gone, in which case its
        // result is dropped.
        if (isDestroyed()) return;
        contentLoader.hide();
        // No current image means this is the intent's image; otherwise the load was started by
        // cropImage.
        boolean firstImage = DrawerUtils.getCurrentImage() == null;
        if (!firstImage) {
            // a crop is a new step: what was undone before it can't be redone
            DrawerUtils.clearRedo();
        }
        DrawerUtils.addImage(img);
        bitmaps.put(img, loadedBitmap);
        imagePaints.setImageBitmap(loadedBitmap);
        // Unmarks any selected tool button; the brush held by DrawerUtils is not changed here.
        selectTool(null);
        invalidateOptionsMenu();
        if (firstImage) {
            // Tutorials show only for the first image, not after each crop.
            showTutorials();
        }
    }

    @Override
    public void onLoadFailed() {
        if (isDestroyed()) return;
        contentLoader.hide();
        // a failed crop keeps the image being edited
        if (DrawerUtils.getCurrentImage() == null) {
            // commitAllowingStateLoss lets the dialog be added even when the callback arrives
            // after the activity's state was saved.
            getFragmentManager().beginTransaction()
                    .add(new ErrorLoadingDialogFragment(), "error_loading_dialog")
                    .commitAllowingStateLoss();
        }
    }

    private void showTutorials() {
        tutorialBackView.setVisibility(View.VISIBLE);
        // Two hints run in order, the upload menu item and then the colour button; the back view
        // covers the editor until the completion runnable hides it.
        tutorial.showTutorials(this, new TutorialQueue()
                .addItem(Tutorial.TutorialType.TOOLBAR_EDITOR_UPLOAD, R.id.editor_upload)
                .addItem(Tutorial.TutorialType.EDITOR_PALETTE, R.id.edit_color)
                .build(), new Runnable() {
            @Override
            public void run() {
                tutorialBackView.setVisibility(View.GONE);
            }
        });
    }

    public void hideAndroidControls() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // IMMERSIVE_STICKY lets a swipe reveal the bars briefly without clearing these flags, and
        // the LAYOUT flags keep the content from resizing when they appear.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /** Painting is off while the colour and size panel is open. */
    public void enablePaint() {
        imagePaints.setPaintEnabled(true);
        imagePaints.invalidate();
    }

    public void showControlsAnimation() {
        // onEditColorClick made both controls INVISIBLE, so they are shown again before the
        // fade-in animations play on them.
        bottomControls.setVisibility(View.VISIBLE);
        verticalControls.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.FadeInUp).duration(500).playOn(bottomControls);
        YoYo.with(Techniques.FadeIn).duration(500).playOn(verticalControls);
    }

    @OnClick({R.id.edit_pen, R.id.edit_arrow, R.id.edit_blur, R.id.edit_brush, R.id.edit_text, R.id.edit_rectangle, R.id.edit_circle})
    protected void onPenClick(ImageView view) {
        DrawingImage image = DrawerUtils.getCurrentImage();
        // Tool taps are ignored until an image is loaded.
        if (image == null) return;
        BrushType type = brushOf(view.getId());
        // DrawingImageView.dropEmptyLayer runs on the current image before any brush change, here
        // and in stopDrawing.
        DrawingImageView.dropEmptyLayer(image);
        // a second tap on the chosen tool goes back to zooming and panning; text always starts a new text
        if (type == DrawerUtils.getCurrentBrush() && type != BrushType.text) {
            stopDrawing();
            return;
        }
        // A new identity Matrix goes with each selection; stopDrawing passes a null brush and a
        // null matrix instead.
        DrawerUtils.setDrawingBrush(this, type, new Matrix());
        selectTool(view);
        if (type == BrushType.text) {
            // The dialog's end comes back as a broadcast, which editorReceiver hands to placeText.
            new AddTextDialogFragment().show(getFragmentManager(), "add_text_dialog");
        }
    }

    /**
     * The pen button and any id not listed fall to the default, BrushType.brush.
     */
    private static BrushType brushOf(int buttonId) {
        switch (buttonId) {
            case R.id.edit_arrow:
                return BrushType.arrow;
            case R.id.edit_blur:
                return BrushType.blur;
            case R.id.edit_brush:
                return BrushType.marker;
            case R.id.edit_text:
                return BrushType.text;
            case R.id.edit_rectangle:
                return BrushType.rectangle;
            case R.id.edit_circle:
                return BrushType.oval;
            default:
                return BrushType.brush;
        }
    }

    /**
     * Keeps at most one tool button selected; a null argument only clears the current one.
     */
    private void selectTool(ImageView tool) {
        if (selectedTool != null) selectedTool.setSelected(false);
        selectedTool = tool;
        if (tool != null) tool.setSelected(true);
    }

    /**
     * Works with no image loaded too, skipping only the layer cleanup.
     */
    private void stopDrawing() {
        if (DrawerUtils.getCurrentImage() != null) {
            DrawingImageView.dropEmptyLayer(DrawerUtils.getCurrentImage());
        }
        DrawerUtils.setDrawingBrush(this, null, null);
        selectTool(null);
    }

    /** A text set in the dialog starts in the middle of the shown image; an empty or cancelled one ends the text tool. */
    private void placeText() {
        DrawingImage image = DrawerUtils.getCurrentImage();
        BaseDrawingObject layer = image == null ? null : image.getCurrentLayer();
        if (layer instanceof TextDrawingObject) {
            TextDrawingObject text = (TextDrawingObject) layer;
            // removed is true when the drawings list is empty or its last item is not this text
            // layer.
            boolean removed = image.getDrawings().isEmpty() || image.getDrawings().get(image.getDrawings().size() - 1) != text;
            if (removed || text.isEmpty()) {
                stopDrawing();
            } else if (text.getPoint() == null) {
                // The view's centre goes back through the inverse draw matrix into bitmap pixels:
                // with a draw matrix that scales by 2 and shifts x by 100, a 1080-wide view gives
                // x = (540 - 100) / 2 = 220.
                float[] centre = {imagePaints.getWidth() / 2f, imagePaints.getHeight() / 2f};
                Matrix toImage = new Matrix();
                imagePaints.getDrawMatrix().invert(toImage);
                toImage.mapPoints(centre);
                text.addPoint(new DrawingPoint(centre[0], centre[1]));
                // Placing a text is a new step on the image, so its redo history is dropped.
                image.clearRedoHistory();
            }
        }
        hideAndroidControls();
    }

    @OnClick(R.id.edit_color)
    protected void onEditColorClick() {
        // Painting stays off and the controls invisible until the panel closes; enablePaint and
        // showControlsAnimation reverse both.
        imagePaints.setPaintEnabled(false);
        bottomControls.setVisibility(View.INVISIBLE);
        verticalControls.setVisibility(View.INVISIBLE);
        // Being on the back stack, the panel is popped by onBackPressed instead of the editor
        // closing.
        getFragmentManager().beginTransaction()
                .add(android.R.id.content, new DrawingPreferencesFragment(), "drawing_preferences")
                .addToBackStack(null)
                .commit();
    }

    @OnLongClick(R.id.edit_color)
    protected boolean onLongEditColorClick() {
        // Returning true consumes the long press, so no click follows it.
        Toast.makeText(this, editColorBtn.getContentDescription(), Toast.LENGTH_SHORT).show();
        return true;
    }

    @OnClick(R.id.edit_change_orientation)
    protected void onLeftHandedClick() {
        // Flips the stored handedness, then re-lays out the tool column at once.
        PrefsUtils.setUserRightHanded(this, !PrefsUtils.isLayoutToRightHandedUser(this));
        placeControls();
    }

    // the tool column goes to the side of the user's hand
    private void placeControls() {
        boolean rightHanded = PrefsUtils.isLayoutToRightHandedUser(this);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) verticalControls.getLayoutParams();
        // The other side's rule is removed first, because a view holding both ALIGN_PARENT_START
        // and ALIGN_PARENT_END would stretch across the parent.
        params.removeRule(rightHanded ? RelativeLayout.ALIGN_PARENT_START : RelativeLayout.ALIGN_PARENT_END);
        params.addRule(rightHanded ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_START);
        verticalControls.setLayoutParams(params);
    }

    /**
     * First tap shows the crop rectangle, the second crops: the image with its layers becomes a
     * new DrawingImage in DrawerUtils' history, so undo goes back to the uncropped one.
     */
    @OnClick(R.id.edit_crop)
    protected void cropImage(View view) {
        // the render below must not reuse the file of a saved copy
        final DrawingImage image = exportImage(false);
        // Nothing can be cropped until an image and its bitmap are present.
        if (image == null || imagePaints.getImageBitmap() == null) return;
        if (cropView.getVisibility() != View.VISIBLE) {
            // First tap: the brush is stopped and painting turned off so touches go to the crop
            // rectangle, which starts at the image's shown bounds.
            stopDrawing();
            imagePaints.setPaintEnabled(false);
            cropView.start(imagePaints.getImageBounds());
            return;
        }
        cropView.setVisibility(View.GONE);
        imagePaints.setPaintEnabled(true);
        // getCropRect is in view coordinates; mapping through the inverse draw matrix turns it
        // into the shown bitmap's pixels, which writeCrop scales to the original.
        final RectF crop = cropView.getCropRect();
        Matrix toImage = new Matrix();
        imagePaints.getDrawMatrix().invert(toImage);
        toImage.mapRect(crop);
        contentLoader.show();
        // Rendering and compressing run off the main thread; onPostExecute is back on it, where a
        // null uri keeps the current image and a file is loaded as a new step.
        new AsyncTask<Void, Void, Uri>() {
            @Override
            protected Uri doInBackground(Void... voids) {
                return writeCrop(image, crop);
            }

            @Override
            protected void onPostExecute(Uri uri) {
                if (uri == null) {
                    onLoadFailed();
                } else {
                    new LoadingImageIntoEditorTask(uri, EditScreenshotActivity.this).execute(EditScreenshotActivity.this);
                }
            }
        }.execute();
    }

    // crop is in the shown bitmap's pixels; the file gets the original's resolution
    private Uri writeCrop(DrawingImage image, RectF crop) {
        // Renders with an identity matrix and the same false flag that share and upload use.
        Bitmap rendered = image.createTemporaryImage(this, new Matrix(), false);
        if (rendered == null) return null;
        float[] scale = image.getOriginalScale();
        // Example: a crop of (10, 20) to (110, 220) with originalScale (2, 2) becomes (20, 40) to
        // (220, 440) in the rendered bitmap; Math.round puts the edges on whole pixels.
        Rect area = new Rect(Math.round(crop.left * scale[0]), Math.round(crop.top * scale[1]),
                Math.round(crop.right * scale[0]), Math.round(crop.bottom * scale[1]));
        // intersect clips the area to the bitmap and returns false when nothing is left, so an
        // off-image crop returns null instead of reaching createBitmap.
        if (!area.intersect(0, 0, rendered.getWidth(), rendered.getHeight())) return null;
        Bitmap part = Bitmap.createBitmap(rendered, area.left, area.top, area.width(), area.height());
        // PNG stays PNG; every other file type is written as JPEG at quality 100.
        boolean png = "png".equalsIgnoreCase(image.getFileType());
        // The millisecond timestamp gives each crop its own name in the temp images cache dir.
        File file = new File(PrefsUtils.getTempImagesCacheDir(this), "crop_" + System.currentTimeMillis() + (png ? ".png" : ".jpg"));
        try {
            FileOutputStream out = new FileOutputStream(file);
            part.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return null;
        } finally {
            // The full render is recycled whether the write succeeds or fails.
            rendered.recycle();
        }
        // The FileProvider URI lets LoadingImageIntoEditorTask read the crop the same way as the
        // intent's image.
        return FileProvider.getUriForFile(this, FILE_PROVIDER, file);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves crop mode and turns painting on again, before it closes anything.
        if (cropView.getVisibility() == View.VISIBLE) {
            cropView.setVisibility(View.GONE);
            imagePaints.setPaintEnabled(true);
            return;
        }
        // the colour and size panel is a framework fragment; AppCompat's back pops only its own stack first
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_screenshot, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after each invalidateOptionsMenu in this class, so the export items stay disabled
        // until an image has loaded.
        boolean loaded = DrawerUtils.getCurrentImage() != null;
        menu.findItem(R.id.editor_undo).setEnabled(DrawerUtils.canUndo());
        menu.findItem(R.id.editor_redo).setEnabled(DrawerUtils.canRedo());
        menu.findItem(R.id.editor_upload).setEnabled(loaded);
        menu.findItem(R.id.editor_save).setEnabled(loaded);
        menu.findItem(R.id.editor_share).setEnabled(loaded);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The close icon set in onCreate finishes the editor without saving.
                finish();
                return true;
            case R.id.editor_undo:
            case R.id.editor_redo:
                // Drawing stops first, so no brush stays active while the history moves.
                stopDrawing();
                if (item.getItemId() == R.id.editor_undo) {
                    DrawerUtils.undo(this);
                } else {
                    DrawerUtils.redo(this);
                }
                // When undo or redo moves to another image, the bitmap changes through the
                // update_image_screen broadcast; here the view is only redrawn and the menu
                // re-prepared.
                imagePaints.invalidate();
                invalidateOptionsMenu();
                return true;
            case R.id.editor_upload:
                uploadImage();
                return true;
            case R.id.editor_save:
                saveImage();
                return true;
            case R.id.editor_share:
                shareImage();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The current image, with its temporary file reset when it changes kind: a save goes to
     * Pictures/Lightshot, a share or an upload to a temporary file.
     */
    private DrawingImage exportImage(boolean local) {
        DrawingImage image = DrawerUtils.getCurrentImage();
        // Example: after a save localImage is this image, so a share finds true != false, drops
        // the temporary image and sets localImage to null; a second share finds nothing changed
        // and keeps the file.
        if (image != null && (image == localImage) != local) {
            image.setTemporaryImage(null);
            localImage = local ? image : null;
        }
        return image;
    }

    private void track(String action) {
        // Each event carries the parameters from DrawerUtils.getStatData.
        mTracker.send(new HitBuilders.EventBuilder().setAction(action).setAll(DrawerUtils.getStatData()).build());
    }

    private void saveImage() {
        DrawingImage image = exportImage(true);
        if (image == null) return;
        track("editor_save");
        contentLoader.show();
        // Rendered with the true flag, unlike share and upload; a null URI in the callback only
        // hides the loader.
        image.createTemporaryImageAsync(this, new Matrix(), true, new DrawerUtils.DrawerImageCreatorCallback() {
            @Override
            public void onImageCreated(Uri file) {
                contentLoader.hide();
                if (file == null) return;
                Screenshot screenshot = new Screenshot();
                // The saved copy is recorded as a local screenshot of the user's own, with the
                // URI's last path segment as its id and the save time as its date.
                screenshot.setImageId(file.getLastPathSegment());
                screenshot.setImageUrl(file.toString());
                screenshot.setLocalFileLocation(file.toString());
                screenshot.setLocal(true);
                screenshot.setMine(true);
                screenshot.setUploadDate(new Date());
                try {
                    SqLiteHelper.getInstance(EditScreenshotActivity.this).getScreenshotsDao().createOrUpdate(screenshot);
                } catch (SQLException e) {
                    // A database failure is logged, and the saved notification still shows.
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                NotificationUtils.showLocalScreenshotSaved(EditScreenshotActivity.this, screenshot);
            }
        });
    }

    private void shareImage() {
        DrawingImage image = exportImage(false);
        if (image == null) return;
        track("editor_share");
        // No loader is shown here, and a null file does nothing.
        image.createTemporaryImageAsync(this, new Matrix(), false, new DrawerUtils.DrawerImageCreatorCallback() {
            @Override
            public void onImageCreated(Uri file) {
                if (file != null) {
                    Utils.shareImage(EditScreenshotActivity.this, file);
                }
            }
        });
    }

    /** The rendered image (always JPEG) goes to ImageUploader; the caller learns of it by RESULT_OK. */
    private void uploadImage() {
        final DrawingImage image = exportImage(false);
        if (image == null) return;
        track("editor_upload");
        contentLoader.show();
        image.getTemporaryBitmapAsync(this, new Matrix(), false, new DrawingImage.BitmapLoaded() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                contentLoader.hide();
                // The temporary image is checked as well because the uploader is given that file;
                // the bitmap only supplies its width and height.
                if (bitmap == null || image.getTemporaryImage() == null) return;
                // The application context goes to the uploader because this activity finishes
                // right after.
                ImageUploader.transferImage(getApplicationContext(), image.getTemporaryImage(), "image/jpeg",
                        bitmap.getWidth(), bitmap.getHeight(), null);
                bitmap.recycle();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
