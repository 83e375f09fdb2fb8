/*
 * Tracks which runtime permissions are missing and asks the user for them. checkPermissions
 * rebuilds a shared static list of the permissions not yet granted, and requestAppPermissions
 * later requests exactly that list. A check must therefore come first. The random request code is
 * kept in lastRequestCode so the permission result can be matched to it.
 */
package com.welrerex.lightshot.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionsManager {
    public static int lastRequestCode;
    private static ArrayList<String> permissions = new ArrayList<>();

    public static void requestAppPermissions(Activity activity) {
        // The code falls between 0 and 254, because Math.random() is always below 1 and the cast
        // truncates.
        lastRequestCode = (int) (Math.random() * 255);
        String[] permissionsArray = new String[permissions.size()];
        permissionsArray = permissions.toArray(permissionsArray);

        ActivityCompat.requestPermissions(activity, permissionsArray, lastRequestCode);
    }

    public static boolean checkPermissions(Context context, String[] permissionsToCheck) {
        permissions.clear();
        boolean permissionsGranted = true;

        for (String permission : permissionsToCheck)
            if (ContextCompat.checkSelfPermission(context, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
                if (!permissions.contains(permission))
                    permissions.add(permission);
            }

        return permissionsGranted;
    }
}
