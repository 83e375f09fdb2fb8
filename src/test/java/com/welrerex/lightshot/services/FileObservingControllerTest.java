/*
 * Starts the service with the hotkey-observing action over a content provider registered under the
 * media store authority, then reports two new images, one at half the real screen size and one at
 * full size. Only the full-size image must start EditScreenshotActivity, and the editor's data
 * must name a cache-directory copy that is byte for byte the written file. addImage writes the
 * PNG, records its display name in the provider, gives the content resolver the bytes for the
 * image's URI, notifies the change and runs the main looper, so the observer has finished before
 * each assertion. MediaStoreNames answers every query with one row that holds only the display
 * name.
 */
package com.welrerex.lightshot.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.welrerex.lightshot.EditScreenshotActivity;
import com.welrerex.lightshot.TestSupport;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** The hotkey observer: a new media store image the screen's size opens the editor on a copy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileObservingControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in the test before the service starts, and filled by addImage.
     */
    private MediaStoreNames media;

    @Test
    public void newScreenSizedImageOpensTheEditorOnACopy() throws Exception {
        TestSupport.hostLikeADevice();
        // Registered under MediaStore.AUTHORITY, so the observer's queries on image URIs reach
        // this provider.
        media = Robolectric.setupContentProvider(MediaStoreNames.class, MediaStore.AUTHORITY);
        // startCommand delivers the intent given to buildService, the way the system starts a
        // service.
        Robolectric.buildService(BroLauncherService.class,
                new Intent(BroLauncherService.ACTION_START_HOTKEY_OBSERVING)).create().startCommand(0, 1);

        // getRealMetrics gives the full display size, including system bars; the image's size is
        // compared with it.
        DisplayMetrics screen = new DisplayMetrics();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(screen);
        // Half the width and half the height, for example 540x960 on a 1080x1920 display, so this
        // image must not count as a screenshot.
        addImage(1, "other.png", screen.widthPixels / 2, screen.heightPixels / 2);
        assertNull("another size is no screenshot", shadowOf(app).getNextStartedActivity());

        // A distinct id gives the second image its own row and URI.
        File shot = addImage(2, "Screenshot_1.png", screen.widthPixels, screen.heightPixels);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(EditScreenshotActivity.class.getName(), editor.getComponent().getClassName());
        // The copy is found by the last path segment of the editor's data, looked up in the cache
        // directory.
        File copy = new File(app.getCacheDir(), editor.getData().getLastPathSegment());
        assertArrayEquals(FileUtils.readFileToByteArray(shot), FileUtils.readFileToByteArray(copy));
    }

    /** Writes a PNG into the screenshot folder, adds its media store row and reports the change. */
    private File addImage(int id, String name, int width, int height) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank ARGB bitmap of the requested size; only its size matters to the observer.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Written under Pictures/Screenshots in external storage, the folder where the test
        // expects screenshots.
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots/" + name);
        FileUtils.writeByteArrayToFile(file, png.toByteArray());
        Uri uri = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id);
        media.names.put((long) id, name);
        // The resolver returns a new stream of the same PNG bytes on each open of the URI, so the
        // copy can be compared with the file.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        // The change notice is what triggers the registered observer.
        app.getContentResolver().notifyChange(uri, null);
        // Runs whatever the observer posted to the main thread, including any start of the editor,
        // before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
        return file;
    }

    /** The device's media store, reduced to what the observer reads: an image's name. */
    public static class MediaStoreNames extends ContentProvider {
        /**
         * Display names keyed by row id; an id that was never added yields a row with a null name.
         */
        final Map<Long, String> names = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and order are ignored: any URI gets one row with a single
            // DISPLAY_NAME column.
            MatrixCursor cursor = new MatrixCursor(new String[]{Images.ImageColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{names.get(ContentUris.parseId(uri))});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations return null or 0, since the observer only queries.
            return null;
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
