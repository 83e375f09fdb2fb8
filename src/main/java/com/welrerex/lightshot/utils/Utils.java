/*
 * Static helpers with no shared state: device naming, MD5 hashing, share choosers, a connectivity
 * check and cancelling notifications. Both share methods build an ACTION_SEND intent and pass it
 * to startChooser, which adds FLAG_ACTIVITY_NEW_TASK when the context is not an activity.
 */
package com.welrerex.lightshot.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.welrerex.lightshot.R;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers shared by the screens, the uploader and the request models.
 */
public class Utils {

    /**
     * Manufacturer and model, e.g. "Google Pixel 7"; the manufacturer is left out when the model
     * already starts with it.
     */
    public static String getDeviceName() {
        // Nulls become empty strings so the prefix test and capitalize never see null; an empty
        // manufacturer is a prefix of every model, so then the model alone is returned.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // Case-insensitive: "Google" with model "google Pixel" gives "Google Pixel", while
        // "samsung" with "SM-G990" gives "Samsung SM-G990".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (s.isEmpty()) return s;
        // Only the first character is upper-cased; the rest keeps its case.
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * MD5 of the UTF-8 text as 32 lowercase hex digits.
     */
    public static String generateHash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into an int from 0 to 255, e.g. -1 into 255,
                // printed as "ff"; %02x pads values below 16, so 10 prints "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            // After the exception is logged to Crashlytics the caller gets an empty string, not an
            // exception.
            return "";
        }
    }

    public static void shareImageUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        startChooser(context, intent);
    }

    public static void shareImage(Context context, Uri imageUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // Grants the app picked in the chooser read access to imageUri through this intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(context, intent);
    }

    private static void startChooser(Context context, Intent intent) {
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share));
        // Callers outside an activity (notification actions, services) need a new task.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False when there is no connectivity service, no active network, or that network is not
        // connected.
        return info != null && info.isConnected();
    }

    public static void hideAllNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Cancels every notification this app has posted; without a NotificationManager
            // nothing happens.
            manager.cancelAll();
        }
    }
}
