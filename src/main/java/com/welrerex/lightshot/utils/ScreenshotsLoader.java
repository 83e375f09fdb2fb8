/*
 * Builds the gallery list on a background thread from several sources: recently viewed images, the
 * newest image file on disk, unfinished uploads, and the user's screenshots, which are first
 * fetched from the server into the local Screenshot table and then read back from it.
 * loadGalleryItems uses an atomic flag so only one load runs at a time. It fills a private list,
 * sorts it, copies it into the shared baseGalleryItems and broadcasts INTENT_UPDATED_DATA with the
 * item count. The remote fetch runs before the local table query, so fetched screenshots appear in
 * the same pass. loadMore fetches later server pages on its own thread and hands them to a
 * callback without touching the shared list.
 */
package com.welrerex.lightshot.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bumptech.glide.util.Util;
import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.welrerex.lightshot.LightshotApplication;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.BaseGalleryItem;
import com.welrerex.lightshot.models.RecentlyViewedTable;
import com.welrerex.lightshot.models.Screenshot;
import com.welrerex.lightshot.models.Upload;
import com.welrerex.lightshot.models.gallery.GalleryItem;
import com.welrerex.lightshot.models.gallery.GalleryItemType;
import com.welrerex.lightshot.models.gallery.RecentImagesGalleryItem;
import com.welrerex.lightshot.models.gallery.UploadImageGalleryItem;
import com.welrerex.lightshot.models.gallery.UploadInfoGalleryItem;
import com.welrerex.lightshot.server.RestAdapter;
import com.welrerex.lightshot.server.models.requests.GetUserScreensData;
import com.welrerex.lightshot.server.models.responses.GetUserScreensResponse;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;
import retrofit2.Call;
import retrofit2.Response;

@Data
public class ScreenshotsLoader {

    /**
     * Broadcast action sent after each completed load; the int extra "count" carries the number of
     * gallery items.
     */
    public static final String INTENT_UPDATED_DATA = "intent_broadcase_screenshots_list_updated";

    /**
     * Holds the result of the latest completed load; it is cleared and refilled from the loading
     * thread and stays empty until the first load finishes.
     */
    private final ArrayList<BaseGalleryItem> baseGalleryItems = new ArrayList<>();
    private final Activity activity;
    /**
     * Set true while a load is running; the worker clears it at the end, or it is cleared at once
     * when storage permissions are missing.
     */
    private AtomicBoolean isLoading = new AtomicBoolean(false);

    public ScreenshotsLoader(Activity activity) {
        this.activity = activity;
    }

    public void loadGalleryItems(boolean loadLocalLibraryGallery) {
        // Check and set happen under one lock so two callers cannot both start a load; a call made
        // while a load runs is dropped, not queued.
        synchronized (isLoading) {
            if (isLoading.get()) {
                return;
            }
            isLoading.set(true);
        }

        // Collected here rather than in baseGalleryItems so a half-built list is never published.
        final ArrayList<BaseGalleryItem> galleryItems = new ArrayList<>();

        // Both storage permissions are required; without them no thread starts, no broadcast is
        // sent and permissions are requested instead.
        if (PermissionsManager.checkPermissions(activity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Newest views first; all rows go into a single RecentImagesGalleryItem,
                        // and none is added when the table is empty.
                        List<RecentlyViewedTable> images = SqLiteHelper.getInstance(activity).getRecentlyViewedDao().queryBuilder().orderBy("viewedDate", false).query();
                        if (images.size() > 0) {
                            RecentImagesGalleryItem galleryItem = new RecentImagesGalleryItem();
                            galleryItem.images = images;
                            galleryItems.add(galleryItem);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    addUploadImageItem(galleryItems);
                    loadLastUpload(galleryItems);

                    if (loadLocalLibraryGallery) {
                        // An empty start id requests the first page, which also replaces earlier
                        // synced rows; the returned list is not used here, and its screenshots
                        // enter the gallery through the table query in loadLocalImages.
                        loadUserImages("");
                    }
                    loadLocalImages(loadLocalLibraryGallery, galleryItems);

                    // Sorting runs on the private list before it is copied into the shared one.
                    sortGalleryItems(galleryItems);
                    baseGalleryItems.clear();
                    baseGalleryItems.addAll(galleryItems);

                    Intent dataUpdateIntent = new Intent(INTENT_UPDATED_DATA);
                    dataUpdateIntent.putExtra("count", galleryItems.size());
                    activity.sendBroadcast(dataUpdateIntent);

                    isLoading.set(false);
                }
            }).start();
        } else {
            isLoading.set(false);
            PermissionsManager.requestAppPermissions(activity);
        }
    }

    /**
     * Wraps every Screenshot row marked mine, newest uploadDate first, as a GalleryItem; on a
     * query error it logs and adds nothing.
     */
    private void loadLocalImages(boolean loadLocalLibraryGallery, ArrayList<BaseGalleryItem> galleryItems) {
        // Glide's helper throws when called on the main thread, since this method does database
        // work.
        Util.assertBackgroundThread();
        try {
            Dao<Screenshot, String> screenshotDao = SqLiteHelper.getInstance(activity).getScreenshotsDao();

            QueryBuilder<Screenshot, String> builder = screenshotDao.queryBuilder();
            builder.where().eq("mine", true);

            List<Screenshot> images = builder.orderBy("uploadDate", false).query();

            if (images.size() > 0) {
                for (Screenshot screenshot : images) {
                    GalleryItem galleryItem = new GalleryItem();
                    galleryItem.screenshot = screenshot;
                    galleryItems.add(galleryItem);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    private ArrayList<GalleryItem> loadUserImages(String startimageid) {
        // Serialises calls from loadGalleryItems and loadMore so a first-page delete cannot
        // interleave with another page's inserts.
        synchronized (this) {
            Util.assertBackgroundThread();

            ArrayList<GalleryItem> galleryItems = new ArrayList<>();

            // 90 dp in pixels, truncated by the cast: density 1.5 gives 135, density 2.0 gives
            // 180.
            int thumbSize = (int) (90 * activity.getResources().getDisplayMetrics().density);

            GetUserScreensData getUserScreensData = new GetUserScreensData();
            // Falls back to an empty token when none is stored.
            getUserScreensData.params.appToken = PreferenceManager.getDefaultSharedPreferences(activity).getString("token", "");
            getUserScreensData.params.count = 100;
            getUserScreensData.params.startId = startimageid;
            getUserScreensData.params.desiredThumbWidth = thumbSize;
            getUserScreensData.params.desiredThumbHeight = thumbSize;

            Call<GetUserScreensResponse> call = RestAdapter.getInstance((LightshotApplication) activity.getApplication()).getWebService().getUsersScreens(getUserScreensData);

            try {
                // Blocking call, acceptable only because this method runs off the main thread.
                Response<GetUserScreensResponse> response = call.execute();
                // A 200 response whose result is not successful yields an empty list without
                // logging; other codes or an empty body are logged with the code and error text.
                if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                    if (response.body().result.success) {
                        ArrayList<GetUserScreensResponse.ScreenshotBean> images = response.body().result.screens;

                        Dao<Screenshot, String> screenshotDao = SqLiteHelper.getInstance(activity).getScreenshotsDao();
                        synchronized (screenshotDao) {
                            // The first page replaces the previously synced remote screenshots
                            if (TextUtils.isEmpty(startimageid)) {
                                DeleteBuilder<Screenshot, String> deleteBuilder = screenshotDao.deleteBuilder();
                                try {
                                    // Only rows that are mine, not local, uploaded and have an id
                                    // are removed, so screenshots taken on the device survive the
                                    // resync.
                                    deleteBuilder.where().eq("mine", true).and().eq("local", false).and().eq("uploaded", true).and().ne("id", "");
                                    deleteBuilder.delete();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                    Crashlytics.logException(e);
                                }
                            }

                            // Each server entry becomes a GalleryItem and is saved with
                            // createOrUpdate, which inserts or overwrites by id; a failed save is
                            // only printed, and the item is still returned.
                            for (GetUserScreensResponse.ScreenshotBean currentImage : images) {
                                GalleryItem galleryItem = new GalleryItem();
                                galleryItem.screenshot.setImageId(currentImage.id);
                                galleryItem.screenshot.setThumbUrl(currentImage.thumb);
                                galleryItem.screenshot.setImageUrl(currentImage.url);
                                galleryItem.screenshot.setMine(true);
                                galleryItem.screenshot.setShareUrl(currentImage.shareUrl);
                                galleryItem.screenshot.setUploaded(true);
                                galleryItem.screenshot.setUploadDate(currentImage.date);
                                galleryItem.screenshot.setMine(true);
                                galleryItems.add(galleryItem);

                                try {
                                    screenshotDao.createOrUpdate(galleryItem.screenshot);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    StringBuilder errorBody = new StringBuilder(String.valueOf(response.code()));
                    errorBody.append(" ").append(response.errorBody().string());

                    Crashlytics.logException(new Exception(errorBody.toString()));
                }
            } catch (Throwable e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            return galleryItems;
        }
    }

    /**
     * Orders recently viewed first, the upload-image item before screenshots, and screenshots
     * newest first with missing dates last; any other pair compares equal and keeps its insertion
     * order, since Collections.sort is stable. Example: screenshots dated 5, null and 9 end up as
     * 9, 5, null.
     */
    private void sortGalleryItems(ArrayList<BaseGalleryItem> galleryItems) {
        Util.assertBackgroundThread();

        Collections.sort(galleryItems, new Comparator<BaseGalleryItem>() {
            @Override
            public int compare(BaseGalleryItem o1, BaseGalleryItem o2) {
                if (o1.type == GalleryItemType.RECENTLY_VIEWED)
                    return -1;
                if (o2.type == GalleryItemType.RECENTLY_VIEWED)
                    return 1;

                if (o1.type == GalleryItemType.SCREENSHOT && o2.type == GalleryItemType.UPLOAD_IMAGE) {
                    return 1;
                }
                if (o1.type == GalleryItemType.UPLOAD_IMAGE && o2.type == GalleryItemType.SCREENSHOT) {
                    return -1;
                }

                if (o1.type == o2.type && o1.type == GalleryItemType.SCREENSHOT) {
                    GalleryItem image1 = (GalleryItem) o1;
                    GalleryItem image2 = (GalleryItem) o2;

                    if (image1.screenshot.getUploadDate() == null && image2.screenshot.getUploadDate() == null) {
                        return 0;
                    }
                    if (image1.screenshot.getUploadDate() == null) return 1;
                    if (image2.screenshot.getUploadDate() == null) return -1;

                    return (image2.screenshot.getUploadDate().compareTo(image1.screenshot.getUploadDate()));
                }
                return 0;
            }
        });
    }

    /**
     * Offers the newest png, jpg or jpeg in the app's screenshot folder, falling back to the
     * general gallery folder; no item is added when neither folder holds an image.
     */
    private void addUploadImageItem(ArrayList<BaseGalleryItem> galleryItems) {
        String galleryPath = FileUtils.getScreenshotDirectoryLocation(activity);

        Uri localImageUri = FileUtils.getNewestImageFromDirectory(activity, galleryPath, new String[]{"*.png", "*.jpg", "*.jpeg"});

        if (localImageUri == null) {
            galleryPath = FileUtils.getGalleryPath();
            localImageUri = FileUtils.getNewestImageFromDirectory(activity, galleryPath, new String[]{"*.png", "*.jpg", "*.jpeg"});
        }

        if (localImageUri != null) {
            UploadImageGalleryItem galleryItem = new UploadImageGalleryItem();
            galleryItem.imageUri = localImageUri;

            galleryItems.add(galleryItem);
        }
    }

    /**
     * Adds one UploadInfoGalleryItem for each upload not yet finished, newest first; on a query
     * error the list stays empty and nothing is added.
     */
    private void loadLastUpload(ArrayList<BaseGalleryItem> galleryItems) {
        Util.assertBackgroundThread();

        Dao<Upload, Long> uploadsDao = SqLiteHelper.getInstance(activity).getUploadsDao();

        List<Upload> images = new ArrayList<>();
        QueryBuilder<Upload, Long> builder = uploadsDao.queryBuilder();
        try {
            builder.where().ne("status", Upload.UploadStatus.finished);
            images = builder.orderBy("uploadDate", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        for (Upload upload : images) {
            if (upload.getStatus() != Upload.UploadStatus.finished) {
                UploadInfoGalleryItem galleryItem = new UploadInfoGalleryItem();
                galleryItem.image = upload;
                galleryItems.add(galleryItem);
            }
        }
    }

    /**
     * Not guarded by isLoading, and the callback runs on the worker thread, so callers must switch
     * to the main thread before touching views. A non-empty lastId skips the first-page delete; an
     * empty one triggers it.
     */
    public void loadMore(final String lastId, final LoadMoreCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<GalleryItem> screenshots = loadUserImages(lastId);
                if (callback != null) {
                    callback.onMoreLoaded(screenshots);
                }
            }
        }).start();
    }

    /**
     * Receives one page of server screenshots, possibly empty when the request failed.
     */
    public interface LoadMoreCallback {
        void onMoreLoaded(ArrayList<GalleryItem> screenshots);
    }
}
