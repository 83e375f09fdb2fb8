/*
 * Posts and cancels the app's notifications for screenshot uploads and local saves, and builds a
 * Context in the user's chosen language. Each show method follows the same steps. It makes
 * PendingIntents that open NotificationsActionsActivity with an action string and the notification
 * id, and decodes a preview near screen width. It then builds the notification, registers the
 * shared channel on Android O and later, and posts it. Most ids are random in 0..999;
 * showUploadingNotification instead returns a Uri-derived id for hideNotification.
 */
package com.welrerex.lightshot.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;

import com.crashlytics.android.Crashlytics;
import com.welrerex.lightshot.NotificationsActionsActivity;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.models.Screenshot;
import com.welrerex.lightshot.models.Upload;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import lombok.NonNull;

public class NotificationUtils {
    /**
     * Every show method posts to this one channel id and registers it again each time under its
     * own name string.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "lightshot_images_channel";

    /**
     * Announces a finished upload. The share button hands the share URL to
     * NotificationsActionsActivity, and the view button passes the screenshot's image id under
     * "screenshot_id".
     */
    public static void showUploadScreenshotFinished(Context context, Upload upload, Screenshot sh) {
        // Random in 0..999. It travels in each intent's extras so the handling activity knows
        // which notification the tap came from.
        int notificationId = (int) (Math.random() * 1000);
        Intent notificationIntent = new Intent(context, NotificationsActionsActivity.class);
        notificationIntent.setAction("share_image_url");
        notificationIntent.putExtra("notification_id", notificationId);
        notificationIntent.putExtra("share_url", upload.getShareUrl());

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same action, target and
        // request code, which would disable an older notification's button. The random request
        // code makes such a match unlikely.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) (Math.random() * 1000),
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent viewIntent = new Intent(context, NotificationsActionsActivity.class);
        viewIntent.setAction("show_image_uri_in_viewer");
        viewIntent.putExtra("screenshot_id", sh.getImageId());
        viewIntent.putExtra("notification_id", notificationId);

        PendingIntent viewPendingIntent = PendingIntent.getActivity(context, (int) (Math.random() * 1000),
                viewIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        InputStream imageStream;

        Bitmap scaledBitmap = null;
        try {
            imageStream = context.getContentResolver().openInputStream(upload.getImage());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This bounds-only decode fills outWidth without allocating pixels. It also consumes
            // the stream, which is why the stream is reopened below.
            BitmapFactory.decodeStream(imageStream, null, options);

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            // Downsamples only images wider than the screen, by the truncated width ratio: a
            // 3000-pixel image on a 1080-pixel screen gives 3000 / 1080 = 2.77, so 2. Narrower
            // images keep the default and decode at full size.
            if (metrics.widthPixels < options.outWidth) {
                options2.inSampleSize = (int) (options.outWidth / (float) metrics.widthPixels);
            }
            imageStream.close();
            imageStream = context.getContentResolver().openInputStream(upload.getImage());
            scaledBitmap = BitmapFactory.decodeStream(imageStream, null, options2);
            imageStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (Throwable e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVibrate(new long[0])
                        .setContentText(context.getString(R.string.share_url))
                        .addAction(R.drawable.link, context.getString(R.string.share),
                                pendingIntent)
                        .addAction(R.drawable.image, context.getString(R.string.view_image),
                                viewPendingIntent)
                        .setAutoCancel(true);

        // Without a decoded preview, the notification keeps the default text style.
        if (scaledBitmap != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(scaledBitmap);
            notificationBuilder.setStyle(style);
        }


        Notification notification = notificationBuilder.build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // Channels exist only from Android O; earlier versions ignore the channel id given to
            // the builder.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // The user-visible channel name comes from this notification's text string.
                // Vibration is disabled to match the empty pattern set on the builder.
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        context.getString(R.string.share_url), NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(context.getString(R.string.lightshot));
                channel.enableLights(true);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }

            // Any exception while registering the channel or posting is swallowed, so the caller
            // is never told the notification failed.
            notificationManager.notify(notificationId, notification);
        } catch (Throwable e) {
        }
    }

    /**
     * Announces a screenshot saved on the device. The share button carries the screenshot's Uri as
     * intent data, and the view button passes the image id under "share_image_id", a different key
     * from the upload notification's.
     */
    public static void showLocalScreenshotSaved(Context context, Screenshot screenshot) {
        int notificationId = (int) (Math.random() * 1000);
        // The stored local location is parsed as a Uri and used both for the share intent and for
        // reading the preview.
        Uri screenshotUri = Uri.parse(screenshot.getLocalFileLocation());

        Intent notificationIntent = new Intent(context, NotificationsActionsActivity.class);
        notificationIntent.setAction("share_image");
        notificationIntent.putExtra("notification_id", notificationId);
        notificationIntent.setData(screenshotUri);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) (Math.random() * 1000),
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent viewIntent = new Intent(context, NotificationsActionsActivity.class);
        viewIntent.setAction("show_image_in_viewer");
        viewIntent.putExtra("share_image_id", screenshot.getImageId());
        viewIntent.putExtra("notification_id", notificationId);

        PendingIntent viewPendingIntent = PendingIntent.getActivity(context, (int) (Math.random() * 1000),
                viewIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        InputStream imageStream;

        Bitmap scaledBitmap = null;
        try {
            imageStream = context.getContentResolver().openInputStream(screenshotUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, options);

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            if (metrics.widthPixels < options.outWidth) {
                options2.inSampleSize = (int) (options.outWidth / (float) metrics.widthPixels);
            }
            imageStream.close();
            imageStream = context.getContentResolver().openInputStream(screenshotUri);
            scaledBitmap = BitmapFactory.decodeStream(imageStream, null, options2);
            imageStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }


        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentText(context.getString(R.string.share_image))
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVibrate(new long[0])
                        .addAction(R.drawable.link, context.getString(R.string.share),
                                pendingIntent)
                        .addAction(R.drawable.image, context.getString(R.string.view_image),
                                viewPendingIntent);

        if (scaledBitmap != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(scaledBitmap);
            notificationBuilder.setStyle(style);
        }


        Notification notification = notificationBuilder.build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        context.getString(R.string.share_image), NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(context.getString(R.string.lightshot));
                channel.enableLights(true);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(notificationId, notification);
        } catch (Throwable e) {
            // A failure to post is only printed, not sent to Crashlytics.
            e.printStackTrace();
        }
    }

    /**
     * Shows the in-progress upload notification with the image as its large icon and returns the
     * id it used.
     */
    public static int showUploadingNotification(Context context, Uri imageUri) {
        // The id comes from the Uri, so uploading the same image again replaces its notification
        // instead of adding another one.
        int notificationId = imageUri.hashCode();

        Intent notificationIntent = new Intent(context, NotificationsActionsActivity.class);
        notificationIntent.setAction("open_main_app");
        notificationIntent.putExtra("notification_id", notificationId);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) (Math.random() * 1000),
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        InputStream imageStream;

        Bitmap scaledBitmap = null;
        try {
            imageStream = context.getContentResolver().openInputStream(imageUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, options);

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            if (metrics.widthPixels < options.outWidth) {
                options2.inSampleSize = (int) (options.outWidth / (float) metrics.widthPixels);
            }
            imageStream.close();
            imageStream = context.getContentResolver().openInputStream(imageUri);
            scaledBitmap = BitmapFactory.decodeStream(imageStream, null, options2);
            imageStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // Tapping the body opens the main app. setProgress(0, 0, true) shows an indeterminate bar
        // with no percentage.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentText(context.getString(R.string.uploading))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVibrate(new long[0])
                        .setContentIntent(pendingIntent)
                        .setProgress(0, 0, true)
                        .setAutoCancel(true);

        if (scaledBitmap != null) {
            notificationBuilder.setLargeIcon(scaledBitmap);
        }


        Notification notification = notificationBuilder.build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        context.getString(R.string.uploading), NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(context.getString(R.string.lightshot));
                channel.enableLights(true);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(notificationId, notification);
        } catch (Throwable e) {
        }
        // Returned even when posting failed, since that failure is swallowed above.
        return notificationId;
    }

    /**
     * Reports a failed upload with a single retry button. The button passes the image Uri and the
     * upload id back to NotificationsActionsActivity.
     */
    public static void showFailedUploadImage(Context context, Upload upload) {
        int notificationId = (int) (Math.random() * 1000);
        Intent notificationIntent = new Intent(context, NotificationsActionsActivity.class);
        notificationIntent.setAction("upload_image_again");
        // Uri is Parcelable, so the retry intent carries the same image reference the upload
        // started from.
        notificationIntent.putExtra("image_uri", upload.getImage());
        notificationIntent.putExtra("upload_id", upload.getId());
        notificationIntent.putExtra("notification_id", notificationId);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) (Math.random() * 1000),
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        InputStream imageStream;

        Bitmap scaledBitmap = null;
        try {
            imageStream = context.getContentResolver().openInputStream(upload.getImage());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, options);

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            if (metrics.widthPixels < options.outWidth) {
                options2.inSampleSize = (int) (options.outWidth / (float) metrics.widthPixels);
            }
            imageStream.close();
            imageStream = context.getContentResolver().openInputStream(upload.getImage());
            scaledBitmap = BitmapFactory.decodeStream(imageStream, null, options2);
            imageStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (Throwable e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVibrate(new long[0])
                        .setContentText(context.getString(R.string.load_failed))
                        .addAction(R.drawable.image, context.getString(R.string.try_again),
                                pendingIntent)
                        .setAutoCancel(true);

        if (scaledBitmap != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(scaledBitmap);
            notificationBuilder.setStyle(style);
        }


        Notification notification = notificationBuilder.build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        context.getString(R.string.load_failed), NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(context.getString(R.string.lightshot));
                channel.enableLights(true);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(notificationId, notification);
        } catch (Throwable e) {
        }
    }

    /**
     * Cancels a notification by id, such as the value returned by showUploadingNotification. An id
     * with no posted notification is ignored.
     */
    public static void hideNotification(Context context, int notificationId) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(notificationId);
    }

    /**
     * Returns a Context whose resources use the language stored under "pref_language", or the
     * device language when none is stored. An empty stored value returns the given context
     * unchanged.
     */
    public static Context getLocaleBasedContext(@NonNull Context context) {
        if (context == null) throw new NullPointerException("context");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lang = prefs.getString("pref_language", Locale.getDefault().getLanguage());

        if (!lang.equals("")) {
            Configuration configuration = context.getResources().getConfiguration();
            Locale locale = new Locale(lang);
            // Also changes the process-wide default Locale, so later locale-dependent formatting
            // anywhere in the process follows this language.
            Locale.setDefault(locale);
            configuration.setLocale(locale);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(locale);
            } else {
                configuration.locale = locale;
            }

            // From API 17 the layout direction follows the locale, so right-to-left languages get
            // a mirrored layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLayoutDirection(locale);
            }

            // The language takes effect through this new Context, so callers need to use the
            // returned one.
            return context.createConfigurationContext(configuration);
        } else {
            return context;
        }
    }
}
