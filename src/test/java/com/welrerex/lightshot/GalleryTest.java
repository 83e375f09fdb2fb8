/*
 * Drives the main gallery list against a ServerStub. Each test signs in by writing tokens to the
 * default shared preferences, then seeds server uploads, local files and database rows, builds
 * MainActivity, and taps views inside the RecyclerView's rows. Before reading any row, a test
 * polls with waitFor until the adapter count and the needed view holders exist. The helpers share
 * the "app-token" key: signIn registers it on the stub and upload() sends images under it, so
 * signIn must run before any upload. Each test stops its stub in finally so the next test can
 * start its own.
 */
package com.welrerex.lightshot;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.j256.ormlite.dao.Dao;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.Upload;
import com.welrerex.lightshot.stub.ServerStub;
import com.welrerex.lightshot.utils.DrawerUtils;
import com.welrerex.lightshot.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;

import static com.welrerex.lightshot.TestSupport.openedImage;
import static com.welrerex.lightshot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Seeds three rows: two server uploads and one picture saved from the editor after them. The
     * list is expected newest first: the editor's save at 0, then the newer and older uploads at 1
     * and 2.
     */
    @Test
    public void showsUserScreenshotsNewestFirstAndDeleteRemovesOne() throws Exception {
        TestSupport.hostLikeADevice();
        ServerStub stub = ServerStub.start();
        try {
            Application app = signIn(stub);
            String older = upload();
            // Pauses between the two uploads so they are not made at the same instant and their
            // order in the list is fixed.
            Thread.sleep(20);
            String newer = upload();
            String saved = saveInEditor(app);

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.main_gallery_list);
            // Waiting for the holder at position 2 as well as the count makes sure all three cells
            // are bound before they are read by position.
            waitFor(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(2) != null);
            // the editor's save shows its picture, shares the image and opens in the viewer
            View savedCell = list.findViewHolderForAdapterPosition(0).itemView;
            // The cell counts as loaded once its image has a drawable and its loader is no longer
            // visible.
            waitFor(() -> ((ImageView) savedCell.findViewById(R.id.gallery_image)).getDrawable() != null
                    && savedCell.findViewById(R.id.content_loader).getVisibility() != View.VISIBLE);
            savedCell.findViewById(R.id.gallery_item_btn).performClick();
            // The share button starts a chooser; the share intent itself is in the chooser's
            // EXTRA_INTENT, and its EXTRA_STREAM must open as an image that BitmapFactory can
            // decode.
            Uri shared = shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                    .getParcelableExtra(Intent.EXTRA_STREAM);
            assertNotNull(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(shared)));
            assertEquals(saved, openedImage(activity, list, 0));
            // Opens the viewer directly with the saved row's id to check that it can show a
            // picture stored only on the device.
            ScreenshotViewerActivity viewer = Robolectric.buildActivity(ScreenshotViewerActivity.class,
                    new Intent(app, ScreenshotViewerActivity.class).putExtra(ScreenshotViewerActivity.INTENT_PARAM_IMAGE_ID, saved)).setup().get();
            waitFor(() -> viewer.photo.hasImage());
            assertEquals(newer, openedImage(activity, list, 1));
            assertEquals(older, openedImage(activity, list, 2));

            // A long press shows share and delete; delete removes it on the server and the list reloads.
            View cell = list.findViewHolderForAdapterPosition(1).itemView;
            cell.performLongClick();
            assertEquals(View.VISIBLE, cell.findViewById(R.id.screenshot_overlay).getVisibility());
            cell.findViewById(R.id.delete_text_btn).performClick();
            waitFor(() -> list.getAdapter().getItemCount() == 2);
            // The stub keys its screens by server id and keeps deleted rows with a flag set, so
            // the delete request can be checked after the fact.
            assertTrue(stub.screens.get(newer).deleted);
            assertEquals(older, openedImage(activity, list, 1));
        } finally {
            stub.stop();
        }
    }

    /**
     * Expects four rows: the recently viewed strip at 0, the screenshot file at 1, and the two
     * failed uploads below, newest first. The upload dated 2000 is at 2 and the one dated 1000 is
     * at 3.
     */
    @Test
    public void showsRecentStripNewestShotAndUploadRows() throws Exception {
        TestSupport.hostLikeADevice();
        ServerStub stub = ServerStub.start();
        try {
            Application app = signIn(stub);
            // Gives the recently viewed strip one entry, so its first cell can be opened by id.
            RecentImagesTest.viewed("seen", 1000);
            // A file in the external Screenshots folder becomes the row at position 1, with
            // upload, edit and other buttons.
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
            // Deleting the failed upload at position 3 removes its row from the uploads table,
            // which leaves three rows.
            tap(list, 3, R.id.delete_text_btn);
            waitFor(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(2) != null);
            assertNull(uploads.queryForId(deleted.getId()));
            // Retrying the failed upload now at position 2 sends it again; its row's status turns
            // to finished, so the finished count becomes 1.
            tap(list, 2, R.id.upload_info_tryagain);
            waitFor(() -> finished(uploads) == 1);
            assertEquals(Upload.UploadStatus.finished, uploads.queryForId(retried.getId()).getStatus());

            // Uploading the shot from its row makes a second finished row and a second screen on
            // the stub: the retried image plus this one.
            tap(list, 1, R.id.upload);
            waitFor(() -> finished(uploads) == 2);
            assertEquals(2, stub.screens.size());
            assertEquals(Upload.UploadStatus.finished, uploads.queryForEq("imageStr", shot.toString()).get(0).getStatus());
            // The edit button starts an activity whose data is the shot's file Uri.
            tap(list, 1, R.id.edit);
            assertEquals(shot, shadowOf(activity).getNextStartedActivity().getData());
        } finally {
            stub.stop();
        }
    }

    /**
     * Checks paging and pull-to-refresh. 101 uploads give a first page of 100 images plus 10 ads,
     * which makes 110 items. Scrolling to the last item loads the one remaining image, which makes
     * 111. A new upload then shows at position 0 only after a refresh.
     */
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
            // SwipeRefreshLayout keeps its refresh listener in the private field mListener with no
            // getter, so reflection reads it and the test calls onRefresh itself.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            refresh.setRefreshing(true); // as the pull gesture does before it calls the listener
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
            // The refresh counts as done once the list has cleared the refreshing state.
            waitFor(() -> !refresh.isRefreshing());
            list.scrollToPosition(0);
            waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
            assertEquals(newest, openedImage(activity, list, 0));
        } finally {
            stub.stop();
        }
    }

    /**
     * Grants the storage permissions, maps app-token to user-token on the stub, and stores both
     * tokens with the gallery and main tutorials marked as shown. It uses commit so the values are
     * written before any activity reads them.
     */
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

    /** Saves a picture from the editor's menu, as the user does; returns the saved row's id. */
    private static String saveInEditor(Application app) throws Exception {
        // Marks both editor tutorials as shown before the editor is built.
        PrefsUtils.putBoolean(app, PrefsUtils.PREF_EDITOR_TUTORIAL_SHOWN, true);
        PrefsUtils.putBoolean(app, PrefsUtils.PREF_EDITOR_UPLOAD_TUTORIAL_SHOWN, true);
        Uri photo = png(new File(app.getCacheDir(), "photo.png"));
        EditScreenshotActivity editor = Robolectric.buildActivity(EditScreenshotActivity.class,
                EditScreenshotActivity.getCallingIntent(app, photo)).setup().get();
        // Saving before the editor has its image in DrawerUtils would have nothing to save.
        waitFor(() -> DrawerUtils.getCurrentImage() != null);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.editor_save));
        // The save is taken as finished when exactly one notification is posted, so no other
        // notification may be showing at this point.
        waitFor(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 1);
        // Rows with local set to true come only from the editor here, so the first one is the
        // picture just saved.
        return SqLiteHelper.getInstance(app).getScreenshotsDao().queryForEq("local", true).get(0).getImageId();
    }

    /**
     * Writes the test image bytes to the file, creating its parent folders and replacing any
     * earlier content, and returns a file Uri for it.
     */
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
        // The upload date sets where the row falls in the newest-first list.
        upload.setUploadDate(new Date(date));
        upload.setStatus(Upload.UploadStatus.failed);
        uploads.create(upload);
        return upload;
    }

    /** A tap on a view of the row, and the frame after it: ButterKnife takes one click a frame. */
    private static void tap(RecyclerView list, int position, int id) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        // Running the main looper until idle lets the click's effects and the next frame happen
        // before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts upload rows whose status is finished. It wraps the Dao's checked exception in an
     * AssertionError so callers need no try block and a failed query fails the test.
     */
    private static int finished(Dao<Upload, Long> uploads) {
        try {
            return uploads.queryForEq("status", Upload.UploadStatus.finished).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Uploads an image as the signed-in app does; returns the id the server gave it. */
    private static String upload() throws Exception {
        // The share link's last path segment is the id the stub keys its screens by.
        return Uri.parse(ScreenshotViewerTest.upload("app-token")).getLastPathSegment();
    }
}
