package com.welrerex.lightshot;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.j256.ormlite.dao.Dao;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.RecentlyViewedTable;
import com.welrerex.lightshot.models.Screenshot;
import com.welrerex.lightshot.models.Upload;
import com.welrerex.lightshot.models.gallery.GalleryItemType;
import com.welrerex.lightshot.server.RestAdapter;
import com.welrerex.lightshot.stub.ServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static com.welrerex.lightshot.TestSupport.openedImage;
import static com.welrerex.lightshot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    @Test
    public void showsUserScreenshotsNewestFirstAndDeleteRemovesOne() throws Exception {
        TestSupport.freshDatabase();
        ServerStub stub = ServerStub.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            stub.appTokens.put("app-token", "user-token");
            String older = upload(app, stub);
            Thread.sleep(20);
            String newer = upload(app, stub);
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("user_server_token", "user-token").putString("token", "app-token")
                    .putBoolean("pref_gallery_tutorial_SHOWN", true).putBoolean("pref_main_tutorial_SHOWN", true)
                    .commit();

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.main_gallery_list);
            waitFor(() -> list.getAdapter().getItemCount() == 2);
            assertEquals(newer, openedImage(activity, list, 0));
            assertEquals(older, openedImage(activity, list, 1));

            // A long press shows share and delete; delete removes it on the server and the list reloads.
            View cell = list.findViewHolderForAdapterPosition(0).itemView;
            cell.performLongClick();
            assertEquals(View.VISIBLE, cell.findViewById(R.id.screenshot_overlay).getVisibility());
            cell.findViewById(R.id.delete_text_btn).performClick();
            waitFor(() -> list.getAdapter().getItemCount() == 1);
            assertTrue(stub.screens.get(newer).deleted);
            assertEquals(older, openedImage(activity, list, 0));
        } finally {
            stub.stop();
        }
    }

    @Test
    public void showsRecentStripNewestShotAndUploadRows() throws Exception {
        TestSupport.hostLikeADevice();
        ServerStub stub = ServerStub.start();
        try {
            Application app = signIn(stub);
            SqLiteHelper db = SqLiteHelper.getInstance(app);
            Screenshot seen = new Screenshot();
            seen.setImageId("seen");
            db.getScreenshotsDao().create(seen);
            RecentlyViewedTable viewed = new RecentlyViewedTable();
            viewed.setImageId("seen");
            viewed.setImage(seen);
            viewed.setViewedDate(new Date());
            db.getRecentlyViewedDao().create(viewed);
            Uri shot = png(new File(Environment.getExternalStorageDirectory(), "Screenshots/shot.png"));
            Dao<Upload, Long> uploads = db.getUploadsDao();
            Upload retried = failed(uploads, "a.png", 2000);
            Upload deleted = failed(uploads, "b.png", 1000);

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.main_gallery_list);
            waitFor(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(3) != null);
            RecyclerView strip = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recently_images_list);
            waitFor(() -> strip.findViewHolderForAdapterPosition(0) != null);
            assertEquals("seen", openedImage(activity, strip, 0));
            list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.delete_text_btn).performClick();
            waitFor(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(2) != null);
            assertNull(uploads.queryForId(deleted.getId()));
            list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.upload_info_tryagain).performClick();
            waitFor(() -> stub.screens.size() == 1 && count(list, GalleryItemType.UPLOAD_STATUS) == 0);
            assertEquals(Upload.UploadStatus.finished, uploads.queryForId(retried.getId()).getStatus());

            list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.upload).performClick();
            waitFor(() -> stub.screens.size() == 2 && count(list, GalleryItemType.UPLOAD_STATUS) == 0);
            assertEquals(Upload.UploadStatus.finished, uploads.queryForEq("imageStr", shot.toString()).get(0).getStatus());
            list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.edit).performClick();
            assertEquals(shot, shadowOf(activity).getNextStartedActivity().getData());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndPullingReloads() throws Exception {
        TestSupport.freshDatabase();
        ServerStub stub = ServerStub.start();
        try {
            Application app = signIn(stub);
            for (int i = 0; i <= 100; i++) { // the loader asks for pages of 100
                upload(app, stub);
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.main_gallery_list);
            waitFor(() -> count(list, GalleryItemType.SCREENSHOT) == 100);
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            waitFor(() -> count(list, GalleryItemType.SCREENSHOT) == 101);

            String newest = upload(app, stub);
            SwipeRefreshLayout refresh = activity.findViewById(R.id.swiperefresh);
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            refresh.setRefreshing(true); // as the pull gesture does before it calls the listener
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
            waitFor(() -> !refresh.isRefreshing());
            list.scrollToPosition(0);
            waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
            assertEquals(newest, openedImage(activity, list, 0));
        } finally {
            stub.stop();
        }
    }

    private static Application signIn(ServerStub stub) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        stub.appTokens.put("app-token", "user-token");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("user_server_token", "user-token").putString("token", "app-token")
                .putBoolean("pref_gallery_tutorial_SHOWN", true).putBoolean("pref_main_tutorial_SHOWN", true)
                .commit();
        return app;
    }

    private static Uri png(File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), PNG);
        return Uri.fromFile(file);
    }

    /** A failed upload row of an image in the cache dir, as ImageUploader leaves one. */
    private static Upload failed(Dao<Upload, Long> uploads, String name, long date) throws Exception {
        Upload upload = new Upload(png(new File(RuntimeEnvironment.getApplication().getCacheDir(), name)));
        upload.setMimeType("image/png");
        upload.setWidth(1);
        upload.setHeight(1);
        upload.setUploadDate(new Date(date));
        upload.setStatus(Upload.UploadStatus.failed);
        uploads.create(upload);
        return upload;
    }

    private static int count(RecyclerView list, GalleryItemType type) {
        int count = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            count += list.getAdapter().getItemViewType(i) == type.ordinal() ? 1 : 0;
        }
        return count;
    }

    /** Uploads an image as the signed-in app would and returns the id the server gave it. */
    private static String upload(Application app, ServerStub stub) throws Exception {
        Map<String, RequestBody> parts = new HashMap<>();
        parts.put("image\"; filename=\"image.png", RequestBody.create(MediaType.parse("image/png"), PNG));
        parts.put("app_token", RequestBody.create(MediaType.parse("text/plain"), "app-token"));
        RestAdapter.getInstance((LightshotApplication) app).getUploadService()
                .uploadImage(System.currentTimeMillis() / 1000, "hash", parts).execute();
        ArrayList<String> ids = new ArrayList<>(stub.screens.keySet());
        return ids.get(ids.size() - 1);
    }
}
