/*
 * Uploads an image in the background and tracks it as an Upload row in the local database.
 * transferImage shows a notification, runs uploadImage on a new thread and posts the result back
 * to the calling thread's Handler, which broadcasts the end, runs the callback and shows a
 * finished or failed notification. uploadImage reuses or creates the row, recompresses the image,
 * sends it as a multipart request, then reads an XML reply. A share link finishes the upload,
 * while a bare image link triggers a second call to the web service, which returns the share link.
 * Failure paths go through uploadFailed, which marks the row failed and saves it.
 */
package com.welrerex.lightshot.server;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.util.Util;
import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.welrerex.lightshot.LightshotApplication;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.Screenshot;
import com.welrerex.lightshot.models.Upload;
import com.welrerex.lightshot.server.models.requests.NewUploadScreenData;
import com.welrerex.lightshot.server.models.responses.UploadImageResponse;
import com.welrerex.lightshot.utils.ImageUtils;
import com.welrerex.lightshot.utils.InputStreamRequestBody;
import com.welrerex.lightshot.utils.NotificationUtils;
import com.welrerex.lightshot.utils.PrefsUtils;
import com.welrerex.lightshot.utils.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.NonNull;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import retrofit2.Call;
import retrofit2.Response;

public class ImageUploader {

    /**
     * Broadcast when a new Upload row is first saved, with its id in the "upload_id" extra, so
     * listeners can show the pending item.
     */
    public final static String INTENT_UPLOAD_UPDATE_ACTION = "upload_upadate_action";
    /**
     * Broadcast without extras on the calling thread after every transfer, whatever its outcome.
     */
    public final static String INTENT_UPLOAD_END_ACTION = "upload_end_action";

    /**
     * Uploads the image to the upload server and stores its upload status.
     */
    private static Upload uploadImage(@NonNull Context context, @NonNull Uri imageUri, String mimeType, int imageWidth, int imageHeight) {
        // A null context or URI fails here, before the database or network is touched.
        if(context == null)
            throw new NullPointerException("context");

        if (imageUri== null)
            throw  new NullPointerException("imageUri");

        // Id passed to hideNotification on the failure paths, derived from the URI's hash code.
        int notificationID = imageUri.hashCode();
        // Fails when run on the main thread, since the database and network calls below block.
        Util.assertBackgroundThread();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Any type containing "png", in any case, keeps PNG, and everything else, including null
        // or empty, uses "jpg_80". For example, "image/PNG" gives "png" and "image/webp" gives
        // "jpg_80".
        String compressFormat = (!TextUtils.isEmpty(mimeType) && mimeType.toLowerCase().contains("png")) ? "png" : "jpg_80";
        // Downscaling stays on unless the user has turned the preference off.
        boolean resizeImage = sp.getBoolean("pref_screenshot_downsize", true);

        Upload upload = null;
        QueryBuilder<Upload, Long> queryBuilder = SqLiteHelper.getInstance(context).getUploadsDao().queryBuilder();

        try {
            // Looks up an existing row by the image URI string, so retrying the same image reuses
            // its row with whatever status it already holds. A query error leaves upload null, and
            // a new row is made.
            queryBuilder.where().eq("imageStr",imageUri.toString());
            upload = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        if (upload == null)
        {
            // A new row starts as uploading and not uploaded. It stores the size and type so that
            // uploadImage(Context, Upload) can retry it later.
            upload = new Upload(imageUri);
            upload.setUploaded(false);
            upload.setMimeType(mimeType);
            upload.setHeight(imageHeight);
            upload.setWidth(imageWidth);
            upload.setStatus(Upload.UploadStatus.uploading);
            try {

                // The broadcast goes out only after the save, so the extra carries the stored id.
                // If saving fails, no broadcast is sent, but the upload still proceeds.
                SqLiteHelper.getInstance(context).getUploadsDao().createOrUpdate(upload);
                //notify receiver
                Intent intent = new Intent(INTENT_UPLOAD_UPDATE_ACTION);
                intent.putExtra("upload_id", upload.getId());
                context.sendBroadcast(intent);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        //upload screen
        Uri resizedImage;
        // The copy returned here, not imageUri, is what gets sent and thumbnailed.
        if (resizeImage)
        {
            resizedImage = ImageUtils.createScaledImage(context, imageUri, mimeType, compressFormat);
        }
        else
        {
            resizedImage = ImageUtils.compressImage(context, imageUri, mimeType, compressFormat, imageHeight, imageWidth);
        }

        // Seconds since the epoch, so 5250 ms becomes 5. The same value goes into the URL path and
        // into the hash, so both must come from this one reading.
        long unixTime = new Date().getTime() / 1000;
        // The hash covers a fixed prefix joined to the timestamp with "*", and the server receives
        // both values in the path.
        String hash = Utils.generateHash("<UPLOAD_SALT>*" + unixTime);

        // A null type was compressed to JPEG above, so it is sent as such.
        InputStreamRequestBody inputStreamRequestBody = new InputStreamRequestBody(context,resizedImage, MediaType.parse(mimeType == null ? "image/jpeg" : mimeType));
        // The extension follows the compression format: "png" gives "image.png" and "jpg_80" gives
        // "image.jpg".
        String ext = compressFormat.contains("png") ? "png" : "jpg";
        Map<String, RequestBody> data = new HashMap<>();
        // Retrofit builds each part's header as name="<key>". The quote and filename embedded in
        // the key therefore make it read name="image"; filename="image.png".
        data.put("image\"; filename=\"image." + ext, inputStreamRequestBody);

        String appId = sp.getString("app_id", "");
        String token = sp.getString("token", "");

        // The app id is sent whenever it is set, even for users without a token.
        if (!"".equals(appId)) {
            data.put("app_id", RequestBody.create(MediaType.parse("text/plain"), appId));
        }

        //if user is authorised send also thumbnail
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(appId)) {

            // The thumbnail is made from the recompressed copy. app_token is added only together
            // with it, so if the thumbnail is null or throws, neither goes out and the upload
            // continues.
            try {
                Uri thumbnail = ImageUtils.createThumbnail(context, resizedImage);
                if (thumbnail != null) {
                    data.put("thumb\"; filename=\"thumb.jpg", new InputStreamRequestBody(context,thumbnail, MediaType.parse("image/jpg")));
                    data.put("app_token", RequestBody.create(MediaType.parse("text/plain"), token));
                }

            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

        }

        // When offline, the row is marked failed and returned at once, with no request made.
        if (!Utils.isNetworkAvailable(context)) {
            uploadFailed(context, upload, notificationID);

            return upload;
        }

        UploadApiInterface client = RestAdapter.getInstance((LightshotApplication) context.getApplicationContext()).getUploadService();

        // The path segments carry the timestamp and hash, and each map entry becomes one multipart
        // part.
        Call<String> uploadCall = client.uploadImage(unixTime, hash, data);

        try {

            // Runs synchronously on this worker thread. A network error lands in the IOException
            // handler below, which marks the upload failed.
            Response<String> response = uploadCall.execute();
            String body = response.body();

            // An error status gives a null body, which marks the upload failed. An empty body
            // skips parsing and leaves the status as it was.
            if (body == null) {
                uploadFailed(context, upload, notificationID);
            } else if (!"".equals(body)) {

            // Missing tags map to "". A reply that fails to parse leaves keys absent, and their
            // null values also count as empty in the checks below.
            Map<String, String> uploadResult = parseUploadResult(body);

            // A share link from the upload server finishes the upload without a second request.
            if(!TextUtils.isEmpty(uploadResult.get("share"))) {

                try {
                    upload.setShareUrl(uploadResult.get("share"));
                    upload.setStatus(Upload.UploadStatus.finished);
                    SqLiteHelper.getInstance(context).getUploadsDao().createOrUpdate(upload);
                } catch (SQLException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

            } else if (!TextUtils.isEmpty(uploadResult.get("url"))) {

                // With only an image URL, the web service is told about the image and thumbnail
                // along with the user's credentials and original size. Its reply supplies the
                // share link.
                NewUploadScreenData screenData = new NewUploadScreenData();
                screenData.params.imgUrl = uploadResult.get("url");
                screenData.params.thumbUrl = uploadResult.get("thumb");
                screenData.params.appId = appId;
                screenData.params.token = token;
                screenData.params.width = imageWidth;
                screenData.params.height = imageHeight;

                ServerApiInterface service = RestAdapter.getInstance((LightshotApplication) context.getApplicationContext()).getWebService();

                // A second synchronous request; an IOException from it is caught by the outer
                // handler and marks the upload failed.
                Response<UploadImageResponse> newUploadResponse = service.notifyServerAboutUploadedScreen(screenData).execute();

                //upload failed
                if (newUploadResponse.body() == null || !newUploadResponse.body().result.success) {

                    // A null body or a success flag of false marks the row failed, the same steps
                    // uploadFailed takes.
                    try {
                        upload.setStatus(Upload.UploadStatus.failed);

                        NotificationUtils.hideNotification(context,notificationID);

                        SqLiteHelper.getInstance(context).getUploadsDao().createOrUpdate(upload);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                } else {

                    try {
                        // Here the share URL comes from the web service reply rather than from the
                        // upload server.
                        upload.setShareUrl(newUploadResponse.body().result.url);
                        upload.setStatus(Upload.UploadStatus.finished);
                        SqLiteHelper.getInstance(context).getUploadsDao().createOrUpdate(upload);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                }

            } else {
                // Neither tag is present, which includes a failed parse, so the row's status is
                // left as it was.
                Log.e("response", "Response doesn't contain <share> or <url> " + body);
            }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            uploadFailed(context, upload, notificationID);
        }


        // The returned row is never null, and its final status is what transferImage reads to
        // choose the notification.
        return upload;
    }

    /**
     * Sets the status to failed, hides the notification with the given id and saves the row. If
     * the save fails, it is logged and the in-memory status stays failed.
     */
    private static void uploadFailed(Context context, Upload upload, int notificationID) {
        try {
            upload.setStatus(Upload.UploadStatus.failed);

            NotificationUtils.hideNotification(context,notificationID);

            SqLiteHelper.getInstance(context).getUploadsDao().createOrUpdate(upload);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * When parsing succeeds, the map has a key for each of share, url and thumb. After an
     * exception, it holds only the keys set before the failure, possibly none.
     */
    private static Map<String, String> parseUploadResult(String body)
    {
        Map<String, String> map = new HashMap<>();

        try {


            Document doc = loadXMLFromString(body);

            String[] importantElements = new String[] {"share", "url", "thumb" };

            for (String tag : importantElements) {

                // Only the first element with each tag name is read, wherever it sits in the
                // document.
                String val = doc.getElementsByTagName(tag).getLength() > 0 ? doc.getElementsByTagName(tag).item(0).getTextContent() : "";
                System.out.println("tag:value=" + tag + ":" + val);
                map.put(tag, val);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e("response", "Can't parse upload.example response " + e.getMessage());
        }

        return map;
    }

    /**
     * Parses with namespace awareness and leaves entity references unexpanded. Any parser error
     * propagates to parseUploadResult.
     */
    private static Document loadXMLFromString(String xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Must be called on a thread with a Looper, since new Handler() binds to the current thread's
     * Looper and the result is posted back there.
     */
    public static void transferImage(final Context context, final Uri img, final String mimeType, final int outWidth, final int outHeight, final Runnable callback){
        final Context localeContext = NotificationUtils.getLocaleBasedContext(context);
        // The uploading notification is shown with a locale-adjusted context before the work
        // starts. Its id is the one hidden when the result arrives.
        final int notificationId = NotificationUtils.showUploadingNotification(localeContext, img);
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking upload on the new thread. The result is never null, because uploadImage
                // always returns a row.
                final Upload upload = uploadImage(context, img, mimeType, outWidth, outHeight);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Order on the handler's thread: the callback runs first, then the
                        // uploading notification is removed and the end broadcast sent, then the
                        // outcome notification is shown.
                        if (callback != null)
                            callback.run();

                        NotificationUtils.hideNotification(context,notificationId);
                        context.sendBroadcast(new Intent(INTENT_UPLOAD_END_ACTION));

                        // A finished upload gets a Screenshot record, and no completion
                        // notification is shown if the record cannot be made. A row still
                        // uploading, such as after an unparsed reply, gets no notification at all.
                        if (upload.getStatus() == Upload.UploadStatus.finished) {
                            Screenshot screenshot = createScreenshotFromUpload(context,upload);
                            if (screenshot != null) {
                                NotificationUtils.showUploadScreenshotFinished(localeContext, upload, screenshot);
                            }
                        }
                        else {
                            if (upload.getStatus() == Upload.UploadStatus.failed) {
                                NotificationUtils.showFailedUploadImage(localeContext, upload);
                            }
                        }
                    }
                });

            }
        }).start();

    }

    /**
     * Builds and saves a Screenshot for a finished upload, marked as the user's own when they are
     * authorized.
     */
    private static Screenshot createScreenshotFromUpload(Context context, Upload upload) {
        Screenshot s = new Screenshot();
        s.setShareUrl(upload.getShareUrl());
        s.setUploadDate(new Date());
        s.setUploaded(true);
        s.setMine(PrefsUtils.isUserAuthorized(context));

        try {
            Uri uri = Uri.parse(upload.getShareUrl());
            // The image id is the share link's path with every slash removed, so a path of
            // "/abc12" gives "abc12".
            s.setImageId(uri.getPath().replaceAll("/", ""));

            SqLiteHelper.getInstance(context).getScreenshotsDao().createOrUpdate(s);
            return s;
        } catch (Throwable e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return null;
        }
    }

    /**
     * Retries a stored upload with its saved URI, type and size, and runs no callback. It needs a
     * Looper on the calling thread, as transferImage does.
     */
    public static void uploadImage(final Context context, final Upload upload)
    {
        ImageUploader.transferImage(context,upload.getImage(), upload.getMimeType(),
                upload.getWidth(), upload.getHeight(), null);
    }
}
