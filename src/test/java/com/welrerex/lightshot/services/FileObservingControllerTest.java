package com.welrerex.lightshot.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.welrerex.lightshot.EditScreenshotActivity;
import com.welrerex.lightshot.TestSupport;
import com.welrerex.lightshot.utils.PrefsUtils;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/** The hotkey observer: a new media store image the screen's size opens the editor on a copy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileObservingControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Long, Object[]> rows = new HashMap<>();

    @Test
    public void newScreenSizedImageOpensTheEditorOnACopy() throws Exception {
        TestSupport.hostLikeADevice();
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreRows());
        Robolectric.buildService(BroLauncherService.class,
                new Intent(BroLauncherService.ACTION_START_HOTKEY_OBSERVING)).create().startCommand(0, 1);

        DisplayMetrics screen = new DisplayMetrics();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(screen);
        addImage(1, "other.png", screen.widthPixels / 2, screen.heightPixels / 2);
        assertNull("another size is no screenshot", shadowOf(app).getNextStartedActivity());

        File shot = addImage(2, "Screenshot_1.png", screen.widthPixels, screen.heightPixels);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(EditScreenshotActivity.class.getName(), editor.getComponent().getClassName());
        File copy = new File(app.getCacheDir(), editor.getData().getLastPathSegment());
        assertTrue(copy.getName().endsWith(PrefsUtils.DEFAULT_TEMP_IMAGE_NAME + ".png"));
        assertArrayEquals(FileUtils.readFileToByteArray(shot), FileUtils.readFileToByteArray(copy));
    }

    /** Writes a PNG into the screenshot folder and reports its media store row, as the device does. */
    private File addImage(int id, String name, int width, int height) throws IOException {
        File screenshots = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
        screenshots.mkdirs();
        File file = new File(screenshots, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id);
        rows.put((long) id, new Object[]{id, name, height, width, 0});
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        app.getContentResolver().notifyChange(uri, null);
        shadowOf(Looper.getMainLooper()).idle();
        return file;
    }

    /** The device's media store, reduced to the rows this test adds: an item URI gives its row. */
    private class MediaStoreRows extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (rows.containsKey(ContentUris.parseId(uri))) {
                cursor.addRow(rows.get(ContentUris.parseId(uri)));
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
