/*
 * Tests ScreenshotViewerActivity opened by stored image id or by share link, with real calls
 * through the app's RestAdapter to a ServerStub that setUp starts and tearDown stops. Each test
 * opens the viewer with start or open, picks toolbar menu items, and checks the activities
 * started, the database rows and the stub's recorded screens and reports. The static signIn,
 * upload and PNG are also used by GalleryTest and NotificationActionsTest.
 */
package com.welrerex.lightshot;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;

import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.Screenshot;
import com.welrerex.lightshot.models.UserLoginType;
import com.welrerex.lightshot.server.RestAdapter;
import com.welrerex.lightshot.server.ServerApiInterface;
import com.welrerex.lightshot.server.models.requests.AttachApplicationData;
import com.welrerex.lightshot.server.models.requests.UserLoginData;
import com.welrerex.lightshot.stub.ServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static com.welrerex.lightshot.ScreenshotViewerActivity.INTENT_PARAM_IMAGE_ID;
import static com.welrerex.lightshot.TestSupport.waitFor;
import static org.junit.Assert.*;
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
        db.getWritableDatabase(); // as at the app's first start, before sign-in
        stub = ServerStub.start();
        // statics that on Robolectric outlive a test
        Field field = FileProvider.class.getDeclaredField("sCache");
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
        // Setting the SnackbarManager singleton to null makes the next snackbar create a new
        // manager.
        field = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("snackbarManager");
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void ownUploadByIdEditsDeletesAndUndoes() throws Exception {
        // Uploads as "me" and stays signed in as "me", so the viewer treats the image as the
        // user's own.
        String id = Uri.parse(upload(signIn("me"))).getLastPathSegment();
        Screenshot row = new Screenshot(); // as ImageUploader stores it for its notification
        row.setImageId(id);
        row.setUploaded(true);
        db.getScreenshotsDao().create(row);
        ScreenshotViewerActivity viewer = open(new Intent().putExtra(INTENT_PARAM_IMAGE_ID, id));
        // The user's own image has no complain item.
        assertNull(viewer.toolbar.getMenu().findItem(R.id.menu_complain));
        // Opening by id adds no recently viewed row, unlike opening by link in the next test.
        assertEquals(0, db.getRecentlyViewedDao().countOf());

        pick(viewer, R.id.menu_edit_screenshot);
        // The edit activity starts only after the image is prepared, so the test polls for it.
        waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals(EditScreenshotActivity.class.getName(), edit.getComponent().getClassName());
        assertNotNull(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(edit.getData())));

        pick(viewer, R.id.menu_delete);
        waitFor(() -> stub.screens.get(id).deleted);
        View[] undo = new View[1]; // once the "preparing" bar has gone
        // The lambda stores the found view in the array so it can be clicked once the wait ends.
        waitFor(() -> (undo[0] = viewer.findViewById(android.support.design.R.id.snackbar_action)) != null && undo[0].isShown());
        undo[0].performClick();
        waitFor(() -> !stub.screens.get(id).deleted);
    }

    @Test
    public void linkToOthersImageIsRecordedReportedSharedAndSearched() throws Exception {
        // Uploads as "other" and then signs in as "me", so the viewer treats the image as someone
        // else's.
        String link = upload(signIn("other"));
        String id = Uri.parse(link).getLastPathSegment();
        signIn("me");
        ScreenshotViewerActivity viewer = open(new Intent().setData(Uri.parse(link)));
        // Opening by link records a recently viewed row keyed by the image id.
        assertNotNull(db.getRecentlyViewedDao().queryForId(id));

        pick(viewer, R.id.menu_search_similar);
        assertTrue(shadowOf(viewer).getNextStartedActivity().getDataString().contains(id));
        pick(viewer, R.id.menu_share);
        assertTrue(shared(viewer).getStringExtra(Intent.EXTRA_TEXT).endsWith("/" + id));

        pick(viewer, R.id.menu_complain);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.abuse_list)).performItemClick(null, 1, 1);
        waitFor(() -> viewer.getFragmentManager().findFragmentByTag("abuse_dialog") == null);
        // Each report the stub records is a pair: the image id, then the abuse id.
        assertArrayEquals(new String[]{id, app.getResources().getStringArray(R.array.abuse_ids)[1]}, stub.abuseReports.get(0));

        // the screen turns while a report is on its way
        pick(viewer, R.id.menu_complain);
        // Runs the main looper so the new dialog is shown before an item in it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.abuse_list)).performItemClick(null, 0, 0);
        controller.recreate();
        waitFor(() -> stub.abuseReports.size() == 2);
        // Gives the report's reply time to come back before the looper runs its callback.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle(); // its answer finds the dialog gone
    }

    @Test
    public void localImageSharesTheFileAndUploads() throws Exception {
        signIn("me");
        File file = new File(app.getCacheDir(), "a.png");
        Files.write(file.toPath(), PNG);
        Uri uri = FileProvider.getUriForFile(app, "com.welrerex.lightshot.fileprovider", file);
        Screenshot row = new Screenshot(); // as the editor stores a saved image
        row.setImageId("a.png");
        row.setImageUrl(uri.toString());
        row.setLocal(true);
        db.getScreenshotsDao().create(row);
        ScreenshotViewerActivity viewer = open(new Intent().putExtra(INTENT_PARAM_IMAGE_ID, "a.png"));

        pick(viewer, R.id.menu_share);
        assertEquals(uri, shared(viewer).getParcelableExtra(Intent.EXTRA_STREAM));
        pick(viewer, R.id.menu_upload_screenshot);
        assertTrue(viewer.isFinishing());
        waitFor(() -> stub.screens.size() == 1 && stub.screens.values().iterator().next().saved);
    }

    @Test
    public void unknownIdOrLinkShowsTheErrorThatClosesTheViewer() throws Exception {
        // An id that is not in the database shows the error dialog as soon as the activity is set
        // up.
        ScreenshotViewerActivity viewer = start(new Intent().putExtra(INTENT_PARAM_IMAGE_ID, "x"));
        ShadowDialog.getLatestDialog().dismiss(); // by its OK or back
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.isFinishing());

        ScreenshotViewerActivity byLink = start(new Intent().setData(Uri.parse("https://prnt.sc/x")));
        // A link must first be looked up on the server, so its error dialog appears only later.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()); // the server has no such image
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(byLink.isFinishing());
    }

    /**
     * The controller of the most recently started viewer; start sets it and the report test uses
     * it to recreate the activity.
     */
    private ActivityController<ScreenshotViewerActivity> controller;

    private ScreenshotViewerActivity start(Intent intent) {
        // setClass makes the intent explicit, whatever id or data the test put in it.
        controller = Robolectric.buildActivity(ScreenshotViewerActivity.class, intent.setClass(app, ScreenshotViewerActivity.class));
        return controller.setup().get();
    }

    private ScreenshotViewerActivity open(Intent intent) throws Exception {
        ScreenshotViewerActivity viewer = start(intent);
        // The viewer counts as open once its photo view has an image.
        waitFor(() -> viewer.photo.hasImage());
        return viewer;
    }

    private static void pick(ScreenshotViewerActivity viewer, int id) {
        // The assertion fails if the viewer does not handle the menu item.
        assertTrue(viewer.onOptionsItemSelected(viewer.toolbar.getMenu().findItem(id)));
    }

    private static Intent shared(ScreenshotViewerActivity viewer) {
        // Share starts a chooser; the share intent itself is the chooser's EXTRA_INTENT.
        return shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // Seeds the server stand-in through the app's own RestAdapter.
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    private static RestAdapter rest() {
        // The app's RestAdapter singleton for the test application, so requests go to the same
        // server as the app's own.
        return RestAdapter.getInstance((LightshotApplication) RuntimeEnvironment.getApplication());
    }

    // Signs in and stores the tokens as the login screen does.
    static String signIn(String who) throws Exception {
        // Logs in with who as the token, then attaches the device id who-device with the user
        // token it gets back. Both tokens are committed with user_logged_in set, and the app token
        // is returned.
        ServerApiInterface api = rest().getWebService();
        UserLoginData login = new UserLoginData();
        login.params = new UserLoginData.UserLoginBean();
        login.params.system = UserLoginType.gg2;
        login.params.token = who;
        AttachApplicationData attach = new AttachApplicationData();
        attach.params = new AttachApplicationData.AttachApplicationBean();
        attach.params.userToken = api.authUser(login).execute().body().result.userToken;
        attach.params.appId = who + "-device";
        String appToken = api.attachThisApplication(attach).execute().body().result.token;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_server_token", attach.params.userToken).putString("token", appToken)
                .putBoolean("user_logged_in", true).commit();
        return appToken;
    }

    // Uploads as the app does; returns the share link.
    static String upload(String appToken) throws Exception {
        Map<String, RequestBody> parts = new HashMap<>();
        // The part key carries the file name: the multipart writer puts the key inside name="…",
        // which gives name="image"; filename="a.png".
        parts.put("image\"; filename=\"a.png", RequestBody.create(MediaType.parse("image/png"), PNG));
        parts.put("app_token", RequestBody.create(MediaType.parse("text/plain"), appToken));
        // The first argument is the time in seconds. The regex keeps only the text between the
        // share tags of the reply, which is the share link.
        return rest().getUploadService().uploadImage(System.currentTimeMillis() / 1000, "hash", parts)
                .execute().body().replaceAll(".*<share>(.*)</share>.*", "$1");
    }
}
