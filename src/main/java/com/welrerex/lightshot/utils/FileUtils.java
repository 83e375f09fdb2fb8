/*
 * Finds image files on external storage, copies content URIs into files and prunes cached images.
 * clearCache does its work on a new background thread. It gathers every URI still referenced by
 * the drawing history, by stored screenshots and by unfinished uploads. It then deletes each plain
 * file in the app cache directory and the temp images directory whose name appears in none of
 * those URI strings.
 */
package com.welrerex.lightshot.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.Screenshot;
import com.welrerex.lightshot.models.Upload;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.filefilter.WildcardFileFilter;

public class FileUtils {

    public static String getGalleryPath() {
        return Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/Camera";
    }

    /**
     * fileTypes are wildcard patterns such as "*.png". The file with the greatest lastModified
     * wins, and on a tie the first one listed is kept. Returns null for a null path, or when the
     * directory is missing, unreadable or holds no matching file.
     */
    public static Uri getNewestImageFromDirectory(Context context, String dirPath, String[] fileTypes) {
        if (dirPath == null) {
            return null;
        }

        File dir = new File(dirPath);
        File[] files = dir.listFiles((FileFilter) new WildcardFileFilter(fileTypes));
        File lastModifiedFile = null;
        if (files != null && files.length > 0) {
            lastModifiedFile = files[0];
            for (File file : files) {
                if (file.lastModified() > lastModifiedFile.lastModified()) {
                    lastModifiedFile = file;
                }
            }
        }

        if (lastModifiedFile == null) {
            return null;
        }

        return Uri.fromFile(lastModifiedFile);
    }

    /**
     * Checks four common screenshot folders in a fixed order and returns the first that exists, or
     * null when none does.
     */
    public static String getScreenshotDirectoryLocation(Context context) {
        File storage = Environment.getExternalStorageDirectory();
        File file = new File(storage, "Screenshots");
        if (file.exists()) return file.getAbsolutePath();

        file = new File(storage + "/" + Environment.DIRECTORY_PICTURES + "/" + "Screenshots");
        if (file.exists()) return file.getAbsolutePath();

        file = new File(storage, "ScreenCapture");
        if (file.exists()) return file.getAbsolutePath();

        file = new File(storage + "/" + Environment.DIRECTORY_DCIM + "/" + "Screenshots");
        if (file.exists()) return file.getAbsolutePath();

        return null;
    }

    /**
     * An IOException is logged and not rethrown, so the destination may be missing or partly
     * written when this returns.
     */
    public static void copyUriToFile(Context context, Uri source, File destination) {
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(source);
            org.apache.commons.io.FileUtils.copyToFile(inputStream, destination);
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public static void clearCache(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File cacheDir = context.getCacheDir();
                List<Upload> uploads = new ArrayList<>();
                Dao<Upload, Long> uploadDao = SqLiteHelper.getInstance(context).getUploadsDao();
                try {
                    QueryBuilder<Upload, Long> builder = uploadDao.queryBuilder();
                    // Uploads that are not finished still need their image file, so they are
                    // queried here. If the query fails the list stays empty and those files are no
                    // longer protected.
                    builder.where().ne("status", Upload.UploadStatus.finished);
                    uploads = builder.orderBy("uploadDate", false).query();
                } catch (SQLException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                List<Uri> usedNames = new ArrayList<>();
                usedNames.addAll(DrawerUtils.getImageUris());
                String[] files = cacheDir.list();

                File tempDir = PrefsUtils.getTempImagesCacheDir(context);
                // Returning here skips both cleanup passes, including the one for the cache
                // directory.
                if (tempDir == null) {
                    return;
                }
                String[] tempFiles = tempDir.list();

                //screenshot uris
                Dao<Screenshot, String> screenDao = SqLiteHelper.getInstance(context).getScreenshotsDao();
                QueryBuilder<Screenshot, String> builder = screenDao.queryBuilder();
                try {
                    List<Screenshot> screenshots = builder.query();
                    for (Screenshot screenshot : screenshots) {
                        if (!TextUtils.isEmpty(screenshot.getImageUrl())) {
                            usedNames.add(Uri.parse(screenshot.getImageUrl()));
                        }
                        if (!TextUtils.isEmpty(screenshot.getLocalFileLocation())) {
                            usedNames.add(Uri.parse(screenshot.getLocalFileLocation()));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                //uploaded images uris
                for (Upload upload : uploads) {
                    usedNames.add(upload.getImage());
                }

                // A file is kept when its name is a substring of any used URI. For example, cache
                // file "shot1.png" is kept by ".../cache/shot1.png", but also by any URI that
                // merely contains it, such as ".../myshot1.png".
                for (String file : files) {
                    boolean unused = true;
                    for (Uri name : usedNames) {
                        if (name.toString().contains(file)) {
                            unused = false;
                        }
                    }

                    if (unused) {
                        File toDelete = new File(cacheDir, file);
                        // Subdirectories are never removed; only plain files are deleted.
                        if (toDelete.isFile()) {
                            toDelete.delete();
                        }
                    }
                }

                // clean temp images
                for (String file : tempFiles) {
                    boolean unused = true;
                    for (Uri name : usedNames) {
                        if (name.toString().contains(file)) {
                            unused = false;
                        }
                    }

                    if (unused) {
                        File toDelete = new File(tempDir, file);
                        if (toDelete.isFile()) {
                            toDelete.delete();
                        }
                    }
                }

            }
        }).start();
    }
}
