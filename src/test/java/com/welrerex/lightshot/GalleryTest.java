package com.welrerex.lightshot;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.j256.ormlite.dao.Dao;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.Upload;
import com.welrerex.lightshot.stub.ServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;

import static com.welrerex.lightshot.TestSupport.openedImage;
import static com.welrerex.lightshot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Test
    public void showsUserScreenshotsNewestFirstAndDeleteRemovesOne() throws Exception {
        TestSupport.freshDatabase();
        ServerStub stub = ServerStub.start();
        try {
            signIn(stub);
            String older = upload();
            Thread.sleep(20);
            String newer = upload();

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
            RecentImagesTest.viewed("seen", 1000);
            Uri shot = png(new File(Environment.getExternalStorageDirectory(), "Screenshots/shot.png"));
            Dao<Upload, Long> uploads = SqLiteHelper.getInstance(app).getUploadsDao();
            Upload retried = failed(uploads, "a.png", 2000);
            Upload deleted = failed(uploads, "b.png", 1000);

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.main_gallery_list);
            waitFor(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(3) != null);
            RecyclerView strip = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recently_images_list);
            waitFor(() -> strip.findViewHolderForAdapterPosition(0) != null);
            assertEquals("seen", openedImage(activity, strip, 0));
            tap(list, 0, R.id.recently_viewed_view_all_btn);
            assertEquals(RecentImagesActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            tap(list, 3, R.id.delete_text_btn);
            waitFor(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(2) != null);
            assertNull(uploads.queryForId(deleted.getId()));
            tap(list, 2, R.id.upload_info_tryagain);
            waitFor(() -> finished(uploads) == 1);
            assertEquals(Upload.UploadStatus.finished, uploads.queryForId(retried.getId()).getStatus());

            tap(list, 1, R.id.upload);
            waitFor(() -> finished(uploads) == 2);
            assertEquals(2, stub.screens.size());
            assertEquals(Upload.UploadStatus.finished, uploads.queryForEq("imageStr", shot.toString()).get(0).getStatus());
            tap(list, 1, R.id.edit);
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
            signIn(stub);
            for (int i = 0; i <= 100; i++) { // the loader asks for pages of 100
                upload();
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.main_gallery_list);
            waitFor(() -> list.getAdapter().getItemCount() == 110); // and an ad after each 10
            list.scrollToPosition(109);
            waitFor(() -> list.getAdapter().getItemCount() == 111);

            String newest = upload();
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
        Files.write(file.toPath(), ScreenshotViewerTest.PNG);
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

    /** A tap on a view of the row, and the frame after it: ButterKnife takes one click a frame. */
    private static void tap(RecyclerView list, int position, int id) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int finished(Dao<Upload, Long> uploads) {
        try {
            return uploads.queryForEq("status", Upload.UploadStatus.finished).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Uploads an image as the signed-in app does; returns the id the server gave it. */
    private static String upload() throws Exception {
        return Uri.parse(ScreenshotViewerTest.upload("app-token")).getLastPathSegment();
    }
}
