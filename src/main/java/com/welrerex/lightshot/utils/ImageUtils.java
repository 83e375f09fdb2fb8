/*
 * Prepares screenshot images and removes screenshots. It writes square thumbnails, bounded
 * compressed copies and bitmap saves into temp or cache files and returns Uris to them. Deleting
 * an uploaded screenshot goes through the server first, while a local-only one is removed straight
 * from the database. Both paths end in the deleted Snackbar, which is the only place that sends
 * the undo broadcast.
 */
package com.welrerex.lightshot.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.welrerex.lightshot.LightshotApplication;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.Screenshot;
import com.welrerex.lightshot.server.RestAdapter;
import com.welrerex.lightshot.server.models.requests.DeleteScreenData;
import com.welrerex.lightshot.server.models.responses.GeneralBooleanResponse;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ImageUtils {
    /**
     * Broadcast after a delete and also after a successful undo, so one receiver reacts to both
     * events.
     */
    public static final String INTENT_ACTION_IMAGE_DELETED = "intent_image_deleted";
    /**
     * Sent by the Snackbar undo button, with the image id in the "screenshot_id" extra.
     */
    public static final String INTENT_ACTION_IMAGE_UNDO_DELETE = "intent_image_undo_delete";

    private static final int MAX_IMAGE_LENGTH = 1048576;

    public static final int IMAGE_MAX_WIDTH = 720;
    public static final int IMAGE_MAX_HEIGHT = 1280;

    /**
     * Side length in pixels of the square thumbnail written by createThumbnail.
     */
    public static final int THUMB_SIZE = 90;

    /**
     * Builds a 90x90 JPEG of the image on a black square and returns a file Uri to it, or null
     * when the image can't be decoded. The source is opened twice, once for its size and once to
     * decode a reduced copy.
     */
    public static Uri createThumbnail(@NonNull Context context, @NonNull Uri originalImageUri) throws IOException {
        if (context == null) throw new NullPointerException("context");
        if (originalImageUri == null) throw new NullPointerException("originalImageUri");

        if (originalImageUri == null) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the dimensions are read here, so no pixel memory is allocated for a possibly large
        // source.
        options.inJustDecodeBounds = true;
        InputStream imageStream = context.getContentResolver().openInputStream(originalImageUri);
        BitmapFactory.decodeStream(imageStream, null, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        // These ratios count how many times each side exceeds 90 pixels, rounded up. For 1080x1920
        // the width ratio is ceil(12.0) = 12 and the height ratio is ceil(21.33) = 22.
        int widthRatio = (int) Math.ceil(imageWidth / (float) THUMB_SIZE);
        int heightRatio = (int) Math.ceil(imageHeight / (float) THUMB_SIZE);

        // The larger ratio wins so the longer side is shrunk to fit; the 1080x1920 example gets a
        // sample size of 22. When the ratios are equal, either one gives the same value.
        int sampleSize = heightRatio <= widthRatio ? widthRatio : heightRatio;


        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = sampleSize;
        // The bounds-only decode consumed the stream, so it is closed and a fresh one is opened
        // for the real decode.
        imageStream.close();
        imageStream = context.getContentResolver().openInputStream(originalImageUri);
        Bitmap scaledBitmap = BitmapFactory.decodeStream(imageStream, null, options2);
        imageStream.close();

        if (scaledBitmap == null) {
            return null;
        }

        Bitmap thumbBitmap = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumbBitmap);
        canvas.drawColor(context.getResources().getColor(R.color.black));
        // Centers the decoded bitmap. A side still larger than 90 gets a negative offset and is
        // cropped evenly on both ends, and the black fill shows around a smaller one.
        canvas.drawBitmap(scaledBitmap, (THUMB_SIZE - scaledBitmap.getWidth()) / 2,
                (THUMB_SIZE - scaledBitmap.getHeight()) / 2, null);

        // Named by the current time in milliseconds, so two thumbnails made in the same
        // millisecond share one file and the later one overwrites it.
        File imageFile = new File(PrefsUtils.getTempImagesCacheDir(context), new Date().getTime() + ".jpg");
        OutputStream fout = new FileOutputStream(imageFile);
        thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fout);
        fout.close();

        return Uri.fromFile(imageFile);
    }

    /**
     * Reserves an empty .png file in the temp images cache dir and returns a content Uri for it,
     * using the same FileProvider authority as saveBitmapToCache. createTempFile adds a generated
     * part before the suffix, so calls within the same second still get distinct files.
     */
    public static Uri createImageFileUri(Context context) throws IOException {
        String imageFileName = "PNG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", context.getResources().getConfiguration().locale).format(new Date()) + "_";
        File image = File.createTempFile(imageFileName, ".png", PrefsUtils.getTempImagesCacheDir(context));

        return FileProvider.getUriForFile(context, "com.welrerex.lightshot.fileprovider", image);
    }

    /**
     * Bounds the image to at most 720 wide by 1280 high. Height goes first because compressImage
     * declares maxHeight before maxWidth.
     */
    public static Uri createScaledImage(Context context, Uri selectedImageUri, final String imageFileName, final String imageSettings) {
        return compressImage(context, selectedImageUri, imageFileName, imageSettings, IMAGE_MAX_HEIGHT, IMAGE_MAX_WIDTH);
    }

    /**
     * Writes a compressed copy bounded by maxWidth x maxHeight into the temp images cache dir. A
     * null name or one containing "jpeg" selects JPEG, and imageSettings must then look like
     * "x_NN" with the quality in the second field. Every other name gives PNG at quality 100.
     */
    public static Uri compressImage(Context context, Uri selectedImageUri, final String imageFileName, final String imageSettings, int maxHeight, int maxWidth) {
        String imageExt = "png";
        int quality = 100;

        // Parsing happens before the try block. A JPEG choice with null or malformed settings
        // therefore throws to the caller instead of falling back to the source Uri; "jpeg_80"
        // gives quality 80.
        if (imageFileName == null || imageFileName.contains("jpeg")) {
            String[] settingsParts = imageSettings.split("_");
            quality = Integer.parseInt(settingsParts[1]);
            imageExt = "jpg";
        }
        File tmpFile = null;
        try {
            // No directory is passed, so this intermediate copy goes to the default temp
            // directory; only the compressed result is written to the cache dir.
            tmpFile = File.createTempFile("img_", "." + imageExt);
            FileUtils.copyUriToFile(context, selectedImageUri, tmpFile);

            File compressedImage = new Compressor(context)
                    .setCompressFormat(imageExt.toLowerCase().equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG)
                    .setQuality(quality)
                    .setMaxHeight(maxHeight)
                    .setDestinationDirectoryPath(PrefsUtils.getTempImagesCacheDir(context).getAbsolutePath())
                    .setMaxWidth(maxWidth)
                    .compressToFile(tmpFile);

            // Only the intermediate copy is removed. The compressed file stays in place because
            // the returned Uri points at it.
            org.apache.commons.io.FileUtils.deleteQuietly(tmpFile);
            return Uri.fromFile(compressedImage);
        } catch (Throwable e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            // The intermediate copy goes on failure too.
            org.apache.commons.io.FileUtils.deleteQuietly(tmpFile);
        }
        // Reached only after a failure. The caller gets back the unmodified source Uri, so it
        // still has an image to use.
        return selectedImageUri;
    }

    /**
     * Deletes a screenshot and then shows the deleted Snackbar on the given view. An uploaded
     * screenshot leaves the local database only after the server confirms; a local-only one is
     * removed on a background thread.
     */
    public static void deleteImage(final Context context, final View v, final Screenshot screenshot) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String token = prefs.getString("token", "");

        if (screenshot.isUploaded()) {
            DeleteScreenData data = new DeleteScreenData();
            data.params.appToken = token;
            data.params.id = screenshot.getImageId();

            RestAdapter.getInstance((LightshotApplication) context.getApplicationContext()).getWebService().deleteScreen(data).enqueue(new Callback<GeneralBooleanResponse>() {
                @Override
                public void onResponse(Call<GeneralBooleanResponse> call, Response<GeneralBooleanResponse> response) {
                    // A missing body or a false success flag leaves the local row and the UI
                    // untouched, as does a network failure in onFailure.
                    if (response.body() != null &&
                            response.body().result.success
                            ) {
                        try {
                            // A failed local delete is only logged; the Snackbar and broadcast
                            // still follow.
                            SqLiteHelper.getInstance(context).getScreenshotsDao().delete(screenshot);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                        screenshotDeletedNotification(v, screenshot);
                    }
                }

                @Override
                public void onFailure(Call<GeneralBooleanResponse> call, Throwable t) {
                }
            });
        } else {
            // Created on the calling thread so the Snackbar is posted back to that thread after
            // the database work. That thread needs a Looper, as the main thread has.
            Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SqLiteHelper.getInstance(context).getScreenshotsDao().delete(screenshot);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                screenshotDeletedNotification(v, screenshot);
                            }
                        });
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }).start();
        }
    }

    /**
     * Shows the deleted Snackbar and then broadcasts INTENT_ACTION_IMAGE_DELETED. The undo button
     * is offered only for uploaded screenshots, since restoring goes through the server by image
     * id.
     */
    private static void screenshotDeletedNotification(View v, Screenshot screenshot) {
        // Captured here because the click listener's own parameter is also named v and hides this
        // view.
        final Context context = v.getContext();
        final Snackbar snackbar = Snackbar.make(v, R.string.image_deleted, Snackbar.LENGTH_LONG);
        if (screenshot.isUploaded()) {
            snackbar.setAction(R.string.undo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(INTENT_ACTION_IMAGE_UNDO_DELETE);
                    i.putExtra("screenshot_id", screenshot.getImageId());
                    context.sendBroadcast(i);
                }
            });
            snackbar.setActionTextColor(Color.WHITE);
        }
        snackbar.show();

        v.getContext().sendBroadcast(new Intent(INTENT_ACTION_IMAGE_DELETED));
    }


    /**
     * Asks the server to restore the screenshot with this image id. On a confirmed success it
     * shows a short Snackbar and sends the same broadcast a delete sends.
     */
    public static void undoDelete(final Context context, final View v, String id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String token = prefs.getString("token", "");

        // The string argument selects the server method; plain deletes use the no-argument
        // constructor.
        DeleteScreenData data = new DeleteScreenData("undo_delete_screen_ext");
        data.params.appToken = token;
        data.params.id = id;

        RestAdapter.getInstance((LightshotApplication) context.getApplicationContext()).getWebService().undoDeleteScreen(data).enqueue(new Callback<GeneralBooleanResponse>() {
            @Override
            public void onResponse(Call<GeneralBooleanResponse> call, Response<GeneralBooleanResponse> response) {
                if (response.body() != null &&
                        response.body().result.success
                        ) {
                    Snackbar.make(v, R.string.item_restored, Snackbar.LENGTH_SHORT).show();
                    context.sendBroadcast(new Intent(INTENT_ACTION_IMAGE_DELETED));
                }
            }

            @Override
            public void onFailure(Call<GeneralBooleanResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Writes the bitmap at quality 100, as PNG when fileType contains "png" in any case and as
     * JPEG otherwise, then returns a content Uri for the target. The write runs on a new thread,
     * and the Uri is returned without waiting for it.
     */
    public static Uri saveBitmapToCache(@NonNull final Context context, @NonNull final Bitmap image,
                                        @NonNull final boolean randomName, @NonNull final String fileType) {
        if (context == null) throw new NullPointerException("context");
        if (image == null) throw new NullPointerException("image");
        if (fileType == null) throw new NullPointerException("fileType");

        File fileImage;
        // With randomName set, the name comes from createTempFile in the default temp directory.
        // If that throws, or randomName is false, the file that PrefsUtils.getTemporaryImageFile
        // gives for this type is used.
        if (randomName) {
            String imageFileName = "fileType" + new SimpleDateFormat("yyyyMMdd_HHmmss", context.getResources().getConfiguration().locale).format(new Date()) + "_";

            try {
                fileImage = File.createTempFile(imageFileName, "." + fileType);
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                fileImage = PrefsUtils.getTemporaryImageFile(context, fileType);
            }
        } else {
            fileImage = PrefsUtils.getTemporaryImageFile(context, fileType);
        }

        final File finalFileImage = fileImage;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputStream out = new FileOutputStream(finalFileImage);
                    image.compress(fileType.toLowerCase().contains("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        }).start();


        return FileProvider.getUriForFile(context, "com.welrerex.lightshot.fileprovider", fileImage);
    }
}
