/*
 * Keeps one process-wide drawing session: a current image, a stack of earlier images (history) and
 * a stack of images undone away from (redoHistory), plus the active brush type, color and stroke
 * size. init must run first, because most static methods throw IllegalStateException while no
 * instance exists. Undo and redo work on two levels: they move single drawing objects between an
 * image's drawings and redo lists, and once those run out they swap whole images between the two
 * stacks. They also broadcast "update_image_screen" so listeners can reload. FileUtils.clearCache
 * reads getImageUris to decide which cached files to keep.
 */
package com.welrerex.lightshot.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.models.DrawingImage;
import com.welrerex.lightshot.models.drawing.BrushType;
import com.welrerex.lightshot.models.drawing.ObjectSize;
import com.welrerex.lightshot.models.drawing.objects.ArrowDrawingObject;
import com.welrerex.lightshot.models.drawing.objects.BaseDrawingObject;
import com.welrerex.lightshot.models.drawing.objects.BlurDrawingObject;
import com.welrerex.lightshot.models.drawing.objects.BrushDrawingObject;
import com.welrerex.lightshot.models.drawing.objects.CircleDrawingObject;
import com.welrerex.lightshot.models.drawing.objects.EmptyDrawingObject;
import com.welrerex.lightshot.models.drawing.objects.LineDrawingObject;
import com.welrerex.lightshot.models.drawing.objects.MarkerDrawingsObject;
import com.welrerex.lightshot.models.drawing.objects.RectangleDrawingObject;
import com.welrerex.lightshot.models.drawing.objects.TextDrawingObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter @Setter @EqualsAndHashCode
@ToString
public class DrawerUtils {

    /**
     * Singleton created by init; each init call replaces it, discarding all history and settings.
     */
    private static DrawerUtils instance;
    private ObjectSize objectSize = ObjectSize.small;
    /**
     * Images left behind by addImage or by undoing past an image's first drawing; the top is the
     * most recent previous image.
     */
    private Stack<DrawingImage> history;
    private Stack<DrawingImage> redoHistory;
    /**
     * Image whose drawings are edited, drawn and undone; null until addImage and again after
     * cleanAll.
     */
    private DrawingImage currentImage;
    private int color;
    private float size;
    /**
     * Active brush; null means no tool is selected, which isDrawing reports as false.
     */
    private BrushType type;
    /**
     * Stroke width from the small_brush dimension, restored by cleanAll.
     */
    private float defaultSize;
    private ObjectSize defaultObjSize;

    private DrawerUtils() {
        this.history = new Stack<>();
        this.redoHistory = new Stack<>();
        this.color = Color.parseColor("#FB1832");
        // Placeholder width that init overwrites with the small_brush dimension.
        this.size = 90;
        this.defaultObjSize = ObjectSize.small;
    }

    public static void init(Context context) {
        instance = new DrawerUtils();
        // getDimension returns the resource value already converted to pixels for this device.
        instance.defaultSize = context.getResources().getDimension(R.dimen.small_brush);
        instance.size = instance.defaultSize;
    }

    public static int getImagesHistoryCount() {
        if (instance == null) {
            return 0;
        }
        return instance.history.size();
    }

    /**
     * Mirror of undo: replays objects from the current image's redo list first, and moves forward
     * to the image on redoHistory only when that list is empty. Returns EmptyDrawingObject as a
     * non-null signal that the image changed, and null when nothing could be redone.
     */
    public static BaseDrawingObject redo(Context context) {
        if (instance == null) {
            throw new IllegalStateException("call init() first");
        }
        if (instance.currentImage != null) {
            BaseDrawingObject drawingObject = null;
            // Whole-image redo pushes the current image back onto history so a later undo can
            // return to it.
            if (instance.currentImage.getRedo().size() == 0 && instance.redoHistory.size() > 0) {
                instance.history.push(instance.currentImage);
                instance.currentImage = instance.redoHistory.pop();

                if (context != null) {
                    context.sendBroadcast(new Intent("update_image_screen"));
                }

                drawingObject = new EmptyDrawingObject();
            } else {
                if (instance.currentImage.getRedo().size() == 0) {
                    return null;
                }

                drawingObject = instance.currentImage.getRedo().remove(instance.currentImage.getRedo().size() - 1);
                instance.currentImage.getDrawings().add(drawingObject);
            }

            return drawingObject;
        }

        return null;
    }

    public static void clearRedo() {
        instance.redoHistory.clear();
    }

    /**
     * Example: current image A has drawings [x, y] and history holds [P]. The first undo moves y
     * to A's redo list and the second moves x. The third finds A empty, pushes A onto redoHistory,
     * makes P current, broadcasts the update and returns an EmptyDrawingObject. With no drawings
     * and empty history it returns null.
     */
    public static BaseDrawingObject undo(Context context) {
        if (instance == null) {
            throw new IllegalStateException("call init() first");
        }
        if (instance.currentImage != null) {
            BaseDrawingObject drawingObject = null;
            // Moving on to the previous image happens only after every drawing of the current one
            // has been undone.
            if (instance.currentImage.getDrawings().size() == 0 && instance.history.size() > 0) {
                instance.redoHistory.push(instance.currentImage);
                instance.currentImage = instance.history.pop();

                if (context != null) {
                    context.sendBroadcast(new Intent("update_image_screen"));
                }

                drawingObject = new EmptyDrawingObject();
            } else {
                if (instance.currentImage.getDrawings().size() == 0) {
                    return null;
                }

                drawingObject = instance.currentImage.getDrawings().remove(instance.currentImage.getDrawings().size() - 1);
                instance.currentImage.getRedo().add(drawingObject);
            }

            return drawingObject;
        }

        return null;
    }

    public static void draw(Canvas canvas) {
        if (instance == null) {
            throw new IllegalStateException("call init() first");
        }
        if (instance.currentImage != null) {
            // Draws in insertion order, so later layers paint over earlier ones.
            ListIterator<BaseDrawingObject> iterator = instance.currentImage.getDrawings().listIterator();
            while (iterator.hasNext()) {
                iterator.next().drawOnCanvas(canvas);
            }
        }
    }

    /**
     * With a callback the image is built asynchronously by DrawingImage. Without one it is built
     * synchronously and the returned bitmap is recycled at once, so only the work done while
     * creating it takes effect.
     */
    public static void createTemporaryImage(Context context, Matrix zoomMatrix, boolean withDrawings, DrawerImageCreatorCallback callback) {
        if (instance == null) {
            throw new IllegalStateException("call init() first");
        }
        if (instance.currentImage != null) {
            if (callback != null) {
                instance.currentImage.createTemporaryImageAsync(context, zoomMatrix, withDrawings, callback);
            } else {
                Bitmap temporaryImage = instance.currentImage.createTemporaryImage(context, zoomMatrix, withDrawings);
                if (temporaryImage != null) {
                    temporaryImage.recycle();
                }
            }
        }
    }

    public static void initLayer(Context context, BrushType type, Matrix matrix) {
        if (instance == null) {
            throw new IllegalStateException("call init() first");
        }
        instance.type = type;
        addNewLayer(context, type, matrix);
    }

    /**
     * Requires currentImage to be set, since it is dereferenced without a check. The new object
     * becomes both the image's current drawing and its top layer, so a single undo removes it.
     */
    private static void addNewLayer(Context context, BrushType type, Matrix matrix) {
        BaseDrawingObject drawingObject = null;
        switch (type) {
            case arrow:
                drawingObject = new ArrowDrawingObject(instance.color, instance.size);
                break;
            case text:
                drawingObject = new TextDrawingObject(instance.color, instance.size);
                break;
            case brush:
                drawingObject = new BrushDrawingObject(instance.color, instance.size);
                break;
            case line:
                drawingObject = new LineDrawingObject(instance.color, instance.size);
                break;
            case rectangle:
                drawingObject = new RectangleDrawingObject(instance.color, instance.size);
                break;
            case oval:
                drawingObject = new CircleDrawingObject(instance.color, instance.size);
                break;
            case marker:
                drawingObject = new MarkerDrawingsObject(instance.color, instance.size);
                break;
        }
        // Blur is built outside the switch because its constructor also needs the context and the
        // zoom matrix.
        if (type == BrushType.blur) {
            drawingObject = new BlurDrawingObject(context, instance.color, instance.size, matrix);
        }
        instance.currentImage.setCurrentDrawing(drawingObject);
        instance.currentImage.getDrawings().add(drawingObject);
    }

    public static float getSize() {
        if (instance == null) {
            throw new IllegalStateException("call init() first");
        }

        return instance.size;
    }

    public static void setSize(float size) {
        if (instance == null) {
            throw new IllegalStateException("call init() first");
        }

        instance.size = size;
    }

    public static int getColor() {
        if (instance == null) {
            throw new IllegalStateException("call init() first");
        }

        return instance.color;
    }

    public static void setColor(int color) {
        if (instance == null) {
            throw new IllegalStateException("call init() first");
        }
        instance.color = color;
    }

    public static DrawingImage getCurrentImage() {
        if (instance == null) {
            throw new IllegalStateException("call init() first");
        }

        return instance.currentImage;
    }

    /**
     * The previous image goes onto history, so undoing past the new image's first drawing returns
     * to it. The brush is reset, so drawing stops until a tool is chosen again.
     */
    public static void addImage(DrawingImage image) {
        if (instance == null) {
            throw new IllegalStateException("call init() first");
        }

        if (instance.currentImage != null) {
            instance.history.push(instance.currentImage);
        }
        instance.currentImage = image;
        instance.type = null;
    }

    /**
     * Restores size and object size to their defaults but keeps the chosen color.
     */
    public static void cleanAll() {
        if (instance != null) {
            Crashlytics.log("cleaning user paint");
            instance.history.clear();
            instance.redoHistory.clear();
            instance.currentImage = null;
            instance.type = null;
            instance.size = instance.defaultSize;
            instance.objectSize = instance.defaultObjSize;
        }
    }

    /**
     * Selecting a different non-null brush starts a layer of that type. Passing null type and null
     * matrix, or null type while no brush is selected, stops drawing. Any other call starts another
     * layer of the current brush type.
     */
    public static void setDrawingBrush(Context context, BrushType type, Matrix matrix) {
        if (instance == null) {
            throw new IllegalStateException("call init() first");
        }
        if (instance.currentImage == null) {
            return;
        }
        if (type != instance.type && type != null) {
            initLayer(context, type, matrix);
        } else if (type == null && (matrix == null || instance.type == null)) {
            instance.type = null;
            instance.currentImage.setCurrentDrawing(null);
        } else {
            // Reached only when the current brush is non-null (same type passed again, or null
            // type with a matrix while a brush is active), so initLayer never gets a null type
            // here.
            initLayer(context, instance.type, matrix);
        }
    }

    public static boolean isDrawing() {
        if (instance == null) {
            throw new IllegalStateException("call init() first");
        }
        return (instance.type != null);
    }

    public static BrushType getCurrentBrush() {
        if (instance == null) {
            throw new IllegalStateException("call init() first");
        }

        return instance.type;
    }

    /**
     * Unknown sizes fall back to the small_brush dimension.
     */
    public static float getLineSize(Context context, ObjectSize size) {
        switch (size) {
            case small:
                return context.getResources().getDimension(R.dimen.small_brush);
            case medium:
                return context.getResources().getDimension(R.dimen.medium_brush);
            case big:
                return context.getResources().getDimension(R.dimen.big_brush);
            default:
                return context.getResources().getDimension(R.dimen.small_brush);
        }
    }

    /**
     * The mapping runs opposite to getLineSize: small yields big_brush and big yields small_brush,
     * and any other value falls back to small_brush.
     */
    public static float getVisiblePrefLineSize(Context context, ObjectSize size) {
        switch (size) {
            case small:
                return context.getResources().getDimension(R.dimen.big_brush);
            case medium:
                return context.getResources().getDimension(R.dimen.medium_brush);
            case big:
                return context.getResources().getDimension(R.dimen.small_brush);
            default:
                return context.getResources().getDimension(R.dimen.small_brush);
        }
    }

    public static ObjectSize getObjectSize() {
        return instance.objectSize;
    }

    public static void setObjectSize(ObjectSize size) {
        instance.objectSize = size;
    }

    /**
     * Lists the original and, when present, the temporary URI of every image on both stacks; the
     * current image is not included.
     */
    public static List<Uri> getImageUris() {
        List<Uri> uris = new ArrayList<>();
        if (instance != null) {
            for (DrawingImage image : instance.history) {
                uris.add(image.getOriginalImage());
                if (image.getTemporaryImage() != null) {
                    uris.add(image.getTemporaryImage());
                }
            }
            for (DrawingImage image : instance.redoHistory) {
                uris.add(image.getOriginalImage());
                if (image.getTemporaryImage() != null) {
                    uris.add(image.getTemporaryImage());
                }
            }
        }
        return uris;
    }

    public static boolean hasRedo() {
        if (instance.redoHistory.size() > 0) {
            return true;
        }
        if (instance.currentImage != null && instance.currentImage.getRedo().size() > 0) {
            return true;
        }
        return false;
    }

    public static boolean hasUndo() {
        if (instance.history.size() > 0) {
            return true;
        }
        if (instance.currentImage != null && instance.currentImage.getDrawings().size() > 0) {
            return true;
        }
        return false;
    }

    public static void setBrushType(BrushType type) {
        instance.type = type;
    }

    /**
     * Example: history holding two images with 3 and 0 drawings gives cropped_count "2" and
     * total_layers "3". The current image is left out of both counts.
     */
    public static Map<String, String> getStatData() {
        Map<String, String> data = new HashMap<>();

        data.put("cropped_count", instance.getHistory().size() + "");

        int layers = 0;
        for (DrawingImage i : instance.getHistory()) {
            if (i.getDrawings() != null) {
                layers += i.getDrawings().size();
            }
        }
        data.put("total_layers", layers + "");

        return data;
    }

    /**
     * Returns the ARGB int in lowercase hex without a '#' and without leading zeros, so opaque red
     * 0xFFFF0000 gives "ffff0000".
     */
    public static String getHexColor() {
        return Integer.toHexString(instance.color);
    }

    public static int getImagesRedoHistoryCount() {
        if (instance == null) {
            return 0;
        }
        return instance.redoHistory.size();
    }

    public static boolean canUndo() {
        return instance != null && (instance.getHistory().size() > 0 || hasUndo());
    }

    public static boolean canRedo() {
        return instance != null && (instance.getRedoHistory().size() > 0 || hasRedo());
    }

    /**
     * Receives the URI of the image created by DrawingImage.createTemporaryImageAsync.
     */
    public interface DrawerImageCreatorCallback {
        void onImageCreated(Uri file);
    }
}
