/*
 * Tests the editor's state in DrawerUtils and how each drawing object renders. setUp calls
 * DrawerUtils.init before each test; addImage makes an image current, and setDrawingBrush starts a
 * layer on it, which the test then fills with points. Undo removes the current image's layers
 * first and then steps back to the image before; redo replays these steps in reverse, and clearing
 * an image's redo history leaves nothing to redo. The rendering tests call drawOnCanvas on white
 * bitmaps with a view matrix and a two-value scale, then probe chosen pixels; further tests cover
 * temporary images from an undecodable or tiny original, and a blur that stays in its region.
 */
package com.welrerex.lightshot.ui.editor;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;

import com.welrerex.lightshot.models.DrawingImage;
import com.welrerex.lightshot.models.drawing.BrushType;
import com.welrerex.lightshot.models.drawing.DrawingPoint;
import com.welrerex.lightshot.models.drawing.objects.BaseDrawingObject;
import com.welrerex.lightshot.models.drawing.objects.BlurDrawingObject;
import com.welrerex.lightshot.models.drawing.objects.BrushDrawingObject;
import com.welrerex.lightshot.models.drawing.objects.EmptyDrawingObject;
import com.welrerex.lightshot.models.drawing.objects.MarkerDrawingsObject;
import com.welrerex.lightshot.models.drawing.objects.RectangleDrawingObject;
import com.welrerex.lightshot.models.drawing.objects.TextDrawingObject;
import com.welrerex.lightshot.utils.DrawerUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static com.welrerex.lightshot.TestSupport.hostLikeADevice;
import static com.welrerex.lightshot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the editor rests on: two-level undo and redo, and layers rendered onto the original image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // DrawerUtils keeps static state, so each test starts from a fresh init.
        DrawerUtils.init(app);
    }

    @Test
    public void undoTakesLayersFirstThenWholeImagesAndRedoMirrorsIt() {
        DrawingImage original = new DrawingImage();
        DrawerUtils.addImage(original);
        // With a brush and an identity matrix, a new layer becomes the original image's current
        // layer, taking the one point added next.
        DrawerUtils.setDrawingBrush(app, BrushType.brush, new Matrix());
        original.getCurrentLayer().addPoint(new DrawingPoint(1, 1));
        BaseDrawingObject stroke = original.getCurrentLayer();
        // A second image added after the stroke, as a crop would add one, so undo has a whole
        // image to step back over.
        DrawingImage cropped = new DrawingImage();
        DrawerUtils.addImage(cropped);

        // The second image has no layers, so its undo yields an EmptyDrawingObject and makes the
        // original current again.
        assertTrue(DrawerUtils.undo(null) instanceof EmptyDrawingObject);
        assertSame(original, DrawerUtils.getCurrentImage());
        // The next undo takes the stroke itself off the original.
        assertSame(stroke, DrawerUtils.undo(null));
        assertTrue(original.getDrawings().isEmpty());
        // Undo returns null when neither layers nor earlier images remain.
        assertNull("nothing left to undo", DrawerUtils.undo(null));

        // Redo runs in reverse order: the stroke comes back first, then the second image as an
        // EmptyDrawingObject.
        assertSame(stroke, DrawerUtils.redo(null));
        assertSame(original, DrawerUtils.getCurrentImage());
        assertTrue(DrawerUtils.redo(null) instanceof EmptyDrawingObject);
        assertSame(cropped, DrawerUtils.getCurrentImage());
        assertFalse(DrawerUtils.canRedo());

        // Two undos leave both the stroke and the second image waiting to be redone.
        DrawerUtils.undo(null);
        DrawerUtils.undo(null);
        // After the original's redo history is cleared, canRedo is false, so neither the stroke
        // nor the later image can be redone.
        original.clearRedoHistory();
        assertFalse("a new stroke drops what could be redone", DrawerUtils.canRedo());
    }

    @Test
    public void eachStrokeToolDrawsAlongItsPath() {
        // Each tool gets its own fresh image and layer, so one tool's strokes never reach the
        // next.
        for (BrushType type : new BrushType[]{BrushType.brush, BrushType.arrow, BrushType.marker, BrushType.oval}) {
            DrawerUtils.addImage(new DrawingImage());
            DrawerUtils.setDrawingBrush(app, type, new Matrix());
            BaseDrawingObject layer = DrawerUtils.getCurrentImage().getCurrentLayer();
            // Nine points along the diagonal from (10, 10) to (90, 90).
            for (int i = 10; i <= 90; i += 10) {
                layer.addPoint(new DrawingPoint(i, i));
            }
            Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.WHITE);
            // Identity view matrix and a scale of 1, so the points land on the same pixels.
            layer.drawOnCanvas(new Canvas(image), new Matrix(), new float[]{1, 1});
            int drawn = 0;
            for (int i = 10; i <= 90; i += 10) {
                // A point counts when either diagonal's pixel is not white, so a shape that does
                // not cross the main diagonal, such as the oval, can still count.
                drawn += image.getPixel(i, i) != Color.WHITE || image.getPixel(i, 100 - i) != Color.WHITE ? 1 : 0;
            }
            assertTrue(type + " drew on the image", drawn > 0);
            // The corner (99, 1) lies away from every stroke; a tool that filled the whole bitmap
            // would fail here.
            assertEquals(type + " left the far corner", Color.WHITE, image.getPixel(99, 1));
        }
    }

    @Test
    public void noToolGivenWhileNoneIsChosenStartsNoLayer() {
        DrawerUtils.addImage(new DrawingImage());
        // With no tool given, setDrawingBrush starts no layer, so isDrawing is false and the image
        // stays empty.
        DrawerUtils.setDrawingBrush(app, null, new Matrix());
        assertFalse(DrawerUtils.isDrawing());
        assertTrue(DrawerUtils.getCurrentImage().getDrawings().isEmpty());
    }

    @Test
    public void strokesLandAsTheOtherShapesDoFromAPannedZoomedView() {
        // The view shows the image zoomed by 2 and shifted by -20 in x and y, so a view point p is
        // image point (p + 20) / 2 before the scale of 4.
        Matrix view = new Matrix();
        view.setScale(2, 2);
        view.postTranslate(-20, -20);
        // Brush and marker strokes are checked the same way, since both draw a path through their
        // points.
        for (BaseDrawingObject stroke : new BaseDrawingObject[]{new BrushDrawingObject(Color.RED, 4), new MarkerDrawingsObject(Color.RED, 4)}) {
            stroke.addPoint(new DrawingPoint(30, 30));
            stroke.addPoint(new DrawingPoint(50, 30));
            Bitmap image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.WHITE);
            stroke.drawOnCanvas(new Canvas(image), view, new float[]{4, 4});
            // (p + 20) * 4 / 2, as rectangles, lines and text map: from (100,100) to (140,100)
            assertNotEquals(stroke.getClass().getSimpleName(), Color.WHITE, image.getPixel(120, 100));
        }
    }

    @Test
    public void textRowsSpreadWithTheTextAtTheOriginalsScale() {
        TextDrawingObject text = new TextDrawingObject(Color.RED, 10); // 30 px, 60 px at scale 2
        text.setText("I\nI");
        text.addPoint(new DrawingPoint(10, 40));
        Bitmap image = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        text.drawOnCanvas(new Canvas(image), new Matrix(), new float[]{2, 2});
        // Reads one full row of the bitmap, at y = 140, into row.
        int[] row = new int[100];
        image.getPixels(row, 0, 100, 0, 140, 100, 1);
        assertTrue("second line on its baseline at 80 + 72", Arrays.stream(row).anyMatch(p -> p != Color.WHITE));
    }

    @Test
    public void anUndecodableOriginalRendersNothingAndSavesNothing() throws Exception {
        hostLikeADevice();
        // Three bytes that no image decoder accepts.
        File broken = new File(app.getCacheDir(), "broken.png");
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        DrawingImage image = current(broken);
        // The synchronous call returns null for an original it cannot decode.
        assertNull(image.createTemporaryImage(app, new Matrix(), true));
        // Uri.EMPTY marks that the callback has not run yet, so a callback with null can be told
        // apart from no callback.
        Uri[] saved = {Uri.EMPTY};
        image.createTemporaryImageAsync(app, new Matrix(), true, file -> saved[0] = file);
        // The async variant reports through the callback, so the test polls with waitFor until it
        // has run.
        waitFor(() -> saved[0] != Uri.EMPTY);
        assertNull(saved[0]);
    }

    @Test
    public void aSaveAfterAShareLandsInPictures() throws Exception {
        hostLikeADevice();
        File file = new File(app.getCacheDir(), "small.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DrawingImage image = current(file);
        // The share (false) comes first and the save (true) second; the save must still write a
        // file into Pictures/Lightshot under the temporary image's name.
        image.createTemporaryImage(app, new Matrix(), false).recycle();
        image.createTemporaryImage(app, new Matrix(), true).recycle();
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Lightshot/" + image.getTemporaryImage().getLastPathSegment()).isFile());
    }

    @Test
    public void layersLandOnTheOriginalAtItsScale() {
        // Corners (10, 10) and (30, 30) at scale 2 become (20, 20) and (60, 60) on the original,
        // outlined with a width-2 line.
        RectangleDrawingObject rectangle = new RectangleDrawingObject(Color.RED, 2);
        rectangle.addPoint(new DrawingPoint(10, 10));
        rectangle.addPoint(new DrawingPoint(30, 30));
        Bitmap original = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        original.eraseColor(Color.WHITE);
        rectangle.drawOnCanvas(new Canvas(original), new Matrix(), new float[]{2, 2});

        // (20, 20) is a corner and (60, 40) lies on the right edge, so both are red.
        assertEquals(Color.RED, original.getPixel(20, 20));
        assertEquals(Color.RED, original.getPixel(60, 40));
        // (10, 10) is outside the rectangle and (40, 40) is inside it; both stay white, so only
        // the outline is drawn.
        assertEquals(Color.WHITE, original.getPixel(10, 10));
        assertEquals(Color.WHITE, original.getPixel(40, 40));
    }

    @Test
    public void blurSmoothsOnlyTheChosenRegion() throws Exception {
        Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        // Black covers x from 0 to 50, white the rest, giving a sharp vertical edge at x = 50.
        new Canvas(image).drawRect(0, 0, 50, 100, black);
        File file = new File(app.getCacheDir(), "edge.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The same picture is saved and set as the current image's original, so the original holds
        // the same edge as the canvas.
        DrawingImage drawingImage = new DrawingImage();
        drawingImage.setOriginalImage(Uri.fromFile(file));
        DrawerUtils.addImage(drawingImage);
        BlurDrawingObject blur = new BlurDrawingObject(app, Color.RED, 4, new Matrix());
        // The region from (20, 20) to (80, 60) crosses the edge.
        blur.addPoint(new DrawingPoint(20, 20));
        blur.addPoint(new DrawingPoint(80, 60));

        Bitmap out = image.copy(Bitmap.Config.ARGB_8888, true);
        blur.drawOnCanvas(new Canvas(out), new Matrix(), new float[]{1, 1});

        // (50, 40) sits on the edge inside the region, so blending black with white must give a
        // red value between 60 and 200.
        int atEdge = Color.red(out.getPixel(50, 40));
        assertTrue("the edge turns grey: " + atEdge, atEdge > 60 && atEdge < 200);
        // At y = 80, below the region, the edge must stay exactly white at x = 50 and black at x =
        // 49.
        assertEquals("outside the region stays sharp", Color.WHITE, out.getPixel(50, 80));
        assertEquals(Color.BLACK, out.getPixel(49, 80));
    }

    /** The editor's image, in PNG, drawn from the given file. */
    private DrawingImage current(File original) {
        DrawingImage image = new DrawingImage();
        image.setOriginalImage(Uri.fromFile(original));
        // The file type is set to png, the format the test files are written in.
        image.setFileType("png");
        DrawerUtils.addImage(image);
        return image;
    }
}
