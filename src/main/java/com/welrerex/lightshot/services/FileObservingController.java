/*
 * Detects new screenshots and opens them in the screenshot editor. Below API level M, a
 * FileObserver watches the screenshot directory, pairs a CREATE with the matching CLOSE_WRITE,
 * waits half a second on a new thread, then passes the file to openScreenshotInViewer. That method
 * opens the editor only when the image's bounds equal the display's real size. From M on, a
 * ContentObserver on external media images resolves the changed row and skips a name equal to the
 * stored "last_added_image_name". It then requires a same-named file in the screenshot directory
 * and an image from 100% to 120% of the screen size before copying it to a temporary file for the
 * editor. releaseController unregisters whichever observer startObservingScreenshots created and
 * clears PrefsUtils.fileObserverStarted.
 */
package com.welrerex.lightshot.services;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.welrerex.lightshot.EditScreenshotActivity;
import com.welrerex.lightshot.utils.FileUtils;
import com.welrerex.lightshot.utils.PrefsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileObservingController {
    private Context context;

    /**
     * Screenshot directory for the pre-M path; the worker thread also reads it to build the full
     * file path.
     */
    private String directory;

    /**
     * Created only on the pre-M path and replaced on each start, so it stays null on newer
     * devices.
     */
    private FileObserver fileObserver;

    public FileObservingController(Context context) {
        this.context = context;
    }

    /**
     * Either observer can be null if starting never ran or took the other branch, so both are
     * null-checked before being stopped.
     */
    public void releaseController(){
        PrefsUtils.fileObserverStarted = false;
        if(observer!=null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
        if(fileObserver!=null)
            fileObserver.stopWatching();
    }

    /**
     * Registered only on the M+ path and kept so a restart or release can unregister it.
     */
    private NewScreenshotsImagesContentObserver observer;

    private class NewScreenshotsImagesContentObserver extends ContentObserver {
        /**
         * Callbacks run on the given handler's looper; startObservingScreenshots passes new
         * Handler(), so they arrive on the thread that started observing.
         */
        public NewScreenshotsImagesContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange, Uri addedImage) {
            super.onChange(selfChange, addedImage);

            // Any uri that carries a query string is dropped right after the toast, before any
            // lookup.
            String query = addedImage.getQuery();

            Toast.makeText(context,"We received callback about new Image", Toast.LENGTH_SHORT).show();

            if(!TextUtils.isEmpty(query)){
                return;
            }

            // Opening the stream only probes whether the uri is readable; if it opens, the uri is
            // used unchanged and the stream is closed at once.
            try {
                InputStream is = context.getContentResolver().openInputStream(addedImage);
                is.close();
            } catch (IOException e) {
                // The uri can't be opened directly, fall back to the newest image row it points to
                Toast.makeText(context,"Hmmm. Uri" +addedImage.toString()+" not found", Toast.LENGTH_SHORT).show();

                Cursor cursor = null;

                // Sorting by DATE_ADDED descending puts the newest image first; a failing query is
                // swallowed, leaves cursor null and ends the callback below.
                try {
                    cursor = context.getContentResolver().query(addedImage, null, null, null,
                            MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
                } catch (Throwable t){

                }

                if(cursor == null || !cursor.moveToNext()){
                    if(cursor != null) cursor.close();
                    return;
                }

                // The newest row's id becomes a single-item uri, e.g. id 42 gives
                // EXTERNAL_CONTENT_URI with "/42" appended, which replaces addedImage for the rest
                // of the method.
                int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                cursor.close();
                addedImage = uri;
            } catch (Throwable e2) {
                // Any other failure while probing or falling back ends the callback silently.
                return;
            }

            // Of the projected columns only DISPLAY_NAME is read; an empty result means the row is
            // already gone.
            Cursor cursor = context.getContentResolver().query(addedImage, new String[]{
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.HEIGHT,
                    MediaStore.Images.ImageColumns.WIDTH,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED}, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) cursor.close();
                return; //no image
            }
            cursor.moveToFirst();

            String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            String last_name = prefs.getString("last_added_image_name", "");

            cursor.close();

            // A display name equal to the stored last name counts as already handled, which stops
            // repeat callbacks for the same image.
            if(last_name.equals(name)){
                return;
            }

            Toast.makeText(context,"Yoohoo. Uri" +addedImage.toString()+" found", Toast.LENGTH_SHORT).show();

            String dir = FileUtils.getScreenshotDirectoryLocation(context);

            File file = new File(dir+"/"+name);
            InputStream istream = null;

            Toast.makeText(context,"Figuring out if "+ name+" is a screenshot", Toast.LENGTH_SHORT).show();

            // An image counts as a screenshot only when a file with its display name exists in the
            // screenshot directory.
            if(!file.exists()){
                return;
            }

            Toast.makeText(context,"Yup. Screenshot.", Toast.LENGTH_SHORT).show();

            try {
                istream = context.getContentResolver().openInputStream(addedImage);

                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // A bounds-only decode fills outWidth, outHeight and outMimeType without
                // allocating pixels, but it consumes the stream, so the copy below opens a new
                // one.
                BitmapFactory.decodeStream(istream, null, options);

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics realMetrics = new DisplayMetrics(); // including navibar
                Display display = wm.getDefaultDisplay();

                display.getRealMetrics(realMetrics);
                istream.close();

                Toast.makeText(context,"Last check. Checking image size", Toast.LENGTH_SHORT).show();

                // Image has to be at least the screen size and at most 20% larger in both dimensions
                boolean resValid = false;

                // For a 1080x1920 screen, heights 1920 to 2304 and widths 1080 to 1296 pass; a
                // 1080x2340 image fails because 2340 exceeds 2304.
                if(options.outHeight >= realMetrics.heightPixels && options.outHeight <= realMetrics.heightPixels*1.2){
                    if(options.outWidth >= realMetrics.widthPixels && options.outWidth <= realMetrics.widthPixels*1.2){
                        resValid = true;
                    }
                }

                if(resValid){
                    InputStream st = context.getContentResolver().openInputStream(addedImage);

                    // The temporary file gets "png" when the decoded MIME type mentions png and
                    // "jpg" for anything else.
                    File tempFile = PrefsUtils.getTemporaryImageFile(context, options.outMimeType.toLowerCase().contains("png") ? "png" : "jpg");
                    org.apache.commons.io.FileUtils.copyToFile(st, tempFile);

                    st.close();
                    if(tempFile.exists()){
                        // The editor is opened only if the copy actually produced the file.
                        EditScreenshotActivity.openEditor(context, tempFile);
                    }
                }else{
                    Toast.makeText(context,"Image size doesn't respond to display size Image ("+options.outWidth+"x"+options.outHeight+") and screen ("
                            +realMetrics.widthPixels+"x"+realMetrics.heightPixels+")", Toast.LENGTH_SHORT).show();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }  catch (IllegalStateException e) {
                // IllegalStateException is logged without printing a stack trace, unlike the other
                // two cases.
                Crashlytics.logException(e);

            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }  finally {
                // Closes the bounds stream on every exit path, including when an exception is
                // thrown before its explicit close.
                if (istream != null) {
                    try {
                        istream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
        }
    }

    /**
     * The API level picks the mechanism; calling this again replaces the previous observer of the
     * same kind instead of adding another.
     */
    public void startObservingScreenshots(){
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M){
            directory = FileUtils.getScreenshotDirectoryLocation(context);

            // The old observer is stopped first so two observers never report the same directory.
            if(fileObserver!=null) {
                fileObserver.stopWatching();
            }

            if(directory!=null){
                fileObserver = new FileObserver(directory){
                    // Remembers the name from the last CREATE; onEvent writes it on the observer's
                    // thread and each worker thread may clear it.
                    String fileName = null;
                    @Override
                    public void onEvent(int event, final String file) {
                        if (event == FileObserver.CREATE) {
                            fileName = file;
                        } else if (event == FileObserver.CLOSE_WRITE) {
                            // A CLOSE_WRITE for any name other than the last created one, such as
                            // a rewrite of an older file, is ignored.
                            if(file.equals(fileName)){
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The half-second pause gives the writer time before
                                            // the file is decoded; an interruption is only printed
                                            // and the thread continues.
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        // The remembered name is cleared only after the delay, so
                                        // another CLOSE_WRITE for the same name within that window
                                        // starts a second thread. A newer file's name is kept.
                                        if(file.equals(fileName)) fileName = null;

                                        File showFile = new File(directory+"/"+file);
                                        // Runs on the worker thread, so the decode and copy happen
                                        // off the observer's thread.
                                        openScreenshotInViewer(showFile);
                                    }
                                });
                                t.start();
                            }
                        }
                    }
                };

                fileObserver.startWatching();

            }
        }else{
            if(observer!=null) {
                context.getContentResolver().unregisterContentObserver(observer);
            }

            observer = new NewScreenshotsImagesContentObserver(new Handler());
            context.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);

        }
    }

    /**
     * This check is stricter than the content-observer path: a 1080x1920 screen accepts only a
     * 1080x1920 image, so 1080x1921 is skipped without any message.
     */
    protected void openScreenshotInViewer(File file){
        InputStream fstream;
        try {
            fstream = new FileInputStream(file);
            Log.d("file service", "opening file" + file.getAbsolutePath());
            try {

                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(fstream, null, options);

                DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                // Real metrics of the default display include the system bars, matching a
                // full-screen capture.
                Display mDisplay = dm.getDisplay(Display.DEFAULT_DISPLAY);

                DisplayMetrics realMetrics = new DisplayMetrics(); // including navibar
                mDisplay.getRealMetrics(realMetrics);


                if(realMetrics.widthPixels == options.outWidth && realMetrics.heightPixels == options.outHeight){
                    fstream.close();
                    // The bounds decode consumed the first stream, so the file is reopened for the
                    // copy.
                    fstream = new FileInputStream(file);

                    String ext = options.outMimeType.toLowerCase().contains("png") ? "png" : "jpg";
                    File tempFile = PrefsUtils.getTemporaryImageFile(context, ext);
                    org.apache.commons.io.FileUtils.copyToFile(fstream, tempFile);

                    EditScreenshotActivity.openEditor(context, tempFile);
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            } catch (IllegalStateException e) {
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }  finally {
                // Closes whichever stream is open last, covering an exception before the first
                // stream's explicit close.
                if (fstream != null) {
                    try {
                        fstream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
