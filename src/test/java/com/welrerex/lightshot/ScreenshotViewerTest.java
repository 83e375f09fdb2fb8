package com.welrerex.lightshot;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.Screenshot;
import com.welrerex.lightshot.stub.ServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import static com.welrerex.lightshot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotViewerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServerStub stub;
    private SqLiteHelper db;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabase();
        db = SqLiteHelper.getInstance(app);
        db.getWritableDatabase(); // made at the app's first start, before any sign-in
        stub = ServerStub.start();
        // Robolectric's public Pictures folder lies outside its external storage, and FileProvider
        // keeps the folders of the first test that used it; on a device neither happens.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void ownUploadFromNotificationEditsDeletesAndUndoes() throws Exception {
        String[] me = StubSeed.signIn("me");
        StubSeed.useAccount(me);
        String id = Uri.parse(StubSeed.upload(me[1])).getLastPathSegment();
        Screenshot row = new Screenshot(); // as ImageUploader stores a finished upload
        row.setImageId(id);
        row.setUploaded(true);
        row.setMine(true);
        db.getScreenshotsDao().create(row);
        NotificationsActionsActivity action = Robolectric.buildActivity(NotificationsActionsActivity.class,
                new Intent(app, NotificationsActionsActivity.class).setAction("show_image_uri_in_viewer")
                        .putExtra("screenshot_id", id)).create().get();
        ScreenshotViewerActivity viewer = open(shadowOf(action).getNextStartedActivity());
        assertNull(viewer.toolbar.getMenu().findItem(R.id.menu_complain));
        assertEquals(0, db.getRecentlyViewedDao().countOf());

        pick(viewer, R.id.menu_edit_screenshot);
        waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals(EditScreenshotActivity.class.getName(), edit.getComponent().getClassName());
        assertNotNull(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(edit.getData())));

        pick(viewer, R.id.menu_delete);
        waitFor(() -> stub.screens.get(id).deleted);
        waitFor(() -> viewer.findViewById(android.support.design.R.id.snackbar_action) != null);
        viewer.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitFor(() -> !stub.screens.get(id).deleted);
    }

    @Test
    public void linkToOthersImageIsRecordedReportedSharedAndSearched() throws Exception {
        String link = StubSeed.upload(StubSeed.signIn("other")[1]);
        String id = Uri.parse(link).getLastPathSegment();
        StubSeed.useAccount(StubSeed.signIn("me"));
        ScreenshotViewerActivity viewer = open(new Intent().setData(Uri.parse(link)));
        assertEquals(id, db.getRecentlyViewedDao().queryForId(id).getImage().getImageId());

        pick(viewer, R.id.menu_search_similar);
        Intent similar = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, similar.getAction());
        assertTrue(similar.getDataString().contains(id));
        pick(viewer, R.id.menu_share);
        assertTrue(((Intent) shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT).endsWith("/" + id));

        pick(viewer, R.id.menu_complain);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.abuse_list);
        reasons.performItemClick(null, 1, 1);
        try { waitFor(() -> viewer.getFragmentManager().findFragmentByTag("abuse_dialog") == null); } catch (Throwable t) { System.err.println("DBG abuse " + stub.abuseReports.size() + (stub.abuseReports.isEmpty() ? "" : "[" + stub.abuseReports.get(0)[0] + "]")); throw t; }
        assertEquals(id, stub.abuseReports.get(0)[0]);
        assertEquals(app.getResources().getStringArray(R.array.abuse_ids)[1], stub.abuseReports.get(0)[1]);
    }

    @Test
    public void localImageSharesTheFileAndUploads() throws Exception {
        String[] me = StubSeed.signIn("me");
        StubSeed.useAccount(me);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Lightshot/a.png");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), StubSeed.PNG);
        Uri uri = FileProvider.getUriForFile(app, "com.welrerex.lightshot.fileprovider", file);
        Screenshot row = new Screenshot(); // as the editor stores a saved image
        row.setImageId(uri.getLastPathSegment());
        row.setImageUrl(uri.toString());
        row.setLocalFileLocation(uri.toString());
        row.setLocal(true);
        row.setMine(true);
        row.setUploadDate(new Date());
        db.getScreenshotsDao().create(row);
        ScreenshotViewerActivity viewer = open(new Intent().putExtra(ScreenshotViewerActivity.INTENT_PARAM_IMAGE_ID, row.getImageId()));

        pick(viewer, R.id.menu_share);
        assertEquals(uri, ((Intent) shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableExtra(Intent.EXTRA_STREAM));
        pick(viewer, R.id.menu_upload_screenshot);
        assertTrue(viewer.isFinishing());
        waitFor(() -> stub.screens.size() == 1 && stub.screens.values().iterator().next().saved);
        assertEquals(stub.appTokens.get(me[1]), stub.screens.values().iterator().next().owner);
    }

    @Test
    public void unknownIdShowsTheErrorThatClosesTheViewer() {
        ScreenshotViewerActivity viewer = Robolectric.buildActivity(ScreenshotViewerActivity.class,
                new Intent(app, ScreenshotViewerActivity.class).putExtra(ScreenshotViewerActivity.INTENT_PARAM_IMAGE_ID, "nope"))
                .setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.isFinishing());
    }

    /** Starts the viewer with the intent and waits until the image shows. */
    private ScreenshotViewerActivity open(Intent intent) throws Exception {
        ScreenshotViewerActivity viewer = Robolectric.buildActivity(ScreenshotViewerActivity.class,
                intent.setClass(app, ScreenshotViewerActivity.class)).setup().get();
        try { waitFor(() -> viewer.photo.hasImage()); } catch (Throwable t) { System.err.println("DBG dialog " + ShadowDialog.getLatestDialog()); for (org.robolectric.shadows.ShadowLog.LogItem l : org.robolectric.shadows.ShadowLog.getLogs()) if (l.throwable != null || l.tag.contains("Glide")) { System.err.println("DBG " + l.tag + " " + l.msg); if (l.throwable != null) l.throwable.printStackTrace(); } throw t; }
        return viewer;
    }

    /** Picks an item of the viewer's own toolbar menu. */
    private static void pick(ScreenshotViewerActivity viewer, int id) {
        assertTrue(viewer.onOptionsItemSelected(viewer.toolbar.getMenu().findItem(id)));
    }
}
