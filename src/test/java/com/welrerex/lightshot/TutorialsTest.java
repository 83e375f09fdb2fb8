/*
 * Checks that each tutorial ShowcaseView on the login, main and editor screens appears in its set
 * order, sets its *_SHOWN preference, and does not come back on a second launch. hide closes the
 * visible showcase and waits for it to go, shown reads a flag with false as the default, and
 * showcase walks the decor view tree through find for a ShowcaseView that is showing. The login
 * order is auth, the hotkey fragment, gallery, then camera; the main screen shows main then
 * gallery, and the editor shows the palette then upload.
 */
package com.welrerex.lightshot;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.welrerex.lightshot.stub.ServerStub;
import com.welrerex.lightshot.utils.DrawerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static com.welrerex.lightshot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialsTest {
    @Test
    public void loginTutorialsShowInQueueOrderOnceEach() throws Exception {
        AuthActivity first = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // A condition that is already true makes waitFor a single 50 ms idle, enough for posted
        // showcase work to run.
        waitFor(() -> true);
        // A flag is set once its hint shows, while the next one in the queue is still unset.
        assertTrue(shown("pref_auth_tutorial_SHOWN"));
        assertFalse(shown("pref_hotkey_tutorial_SHOWN"));

        // Hiding the auth hint brings up hotkey_fragment, and the gallery hint only shows after
        // its OK button removes it.
        hide(first);
        waitFor(() -> first.getFragmentManager().findFragmentByTag("hotkey_fragment") != null);
        assertFalse(shown("pref_gallery_tutorial_SHOWN"));
        first.findViewById(R.id.button_ok).performClick();
        waitFor(() -> first.getFragmentManager().findFragmentByTag("hotkey_fragment") == null);

        assertTrue(shown("pref_gallery_tutorial_SHOWN"));
        assertFalse(shown("pref_camera_tutorial_SHOWN"));
        hide(first);
        assertTrue(shown("pref_camera_tutorial_SHOWN"));
        hide(first);
        // After the camera hint nothing is left to show.
        assertNull(showcase(first));

        // The flags persist in shared preferences, so a second launch shows no showcase and no
        // hotkey fragment.
        AuthActivity second = Robolectric.buildActivity(AuthActivity.class).setup().get();
        waitFor(() -> true);
        assertNull(showcase(second));
        assertNull(second.getFragmentManager().findFragmentByTag("hotkey_fragment"));
    }

    @Test
    public void galleryHintsShowOnceEach() throws Exception {
        // Files and the database are set up at device-like paths before any screen is built.
        TestSupport.hostLikeADevice();
        ServerStub stub = ServerStub.start();
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // A stored user token, the signed-in state the main screen is checked with.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("user_server_token", "user-token").commit();
            // A screenshot file under external storage, readable through the permissions granted
            // above, so the list has an entry to show.
            File shot = new File(Environment.getExternalStorageDirectory(), "Screenshots/shot.png");
            shot.getParentFile().mkdirs();
            Files.write(shot.toPath(), ScreenshotViewerTest.PNG); // the newest screenshot's row
            MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The main hint comes first, and the gallery hint only after it is hidden.
            waitFor(() -> showcase(first) != null);
            assertTrue(shown("pref_main_tutorial_SHOWN"));
            assertFalse(shown("pref_gallery_tutorial_SHOWN"));
            hide(first);
            waitFor(() -> showcase(first) != null);
            assertTrue(shown("pref_gallery_tutorial_SHOWN"));

            MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The list stops refreshing once its data is shown; the hints are asked for right after.
            waitFor(() -> !((SwipeRefreshLayout) second.findViewById(R.id.swiperefresh)).isRefreshing());
            waitFor(() -> true);
            // By now the list has shown its data and the hints have been asked for, yet no
            // showcase appears.
            assertNull(showcase(second));
        } finally {
            stub.stop();
        }
    }

    @Test
    public void editorPaletteThenUploadHintShowOnce() throws Exception {
        TestSupport.hostLikeADevice();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_hotkey_service", false).commit(); // no permission prompt
        // The image sits in the cache dir, inside the FileProvider paths that hostLikeADevice set
        // up.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.png");
        Files.write(file.toPath(), ScreenshotViewerTest.PNG);
        ActivityController<EditScreenshotActivity> first = editor(file);
        waitFor(() -> showcase(first.get()) != null);
        assertTrue(shown("pref_editor_tutorial_SHOWN"));
        assertFalse(shown("pref_editor_upload_tutorial_SHOWN"));
        hide(first.get());
        waitFor(() -> showcase(first.get()) != null);
        assertTrue(shown("pref_editor_upload_tutorial_SHOWN"));
        hide(first.get());
        // Once the last hint is hidden, the blocking view over the editor is gone.
        assertEquals(View.GONE, first.get().findViewById(R.id.block_tutorial_view).getVisibility());
        // Ends the first editor's lifecycle before a second one is built on the same file.
        first.pause().stop().destroy();

        EditScreenshotActivity second = editor(file).get();
        waitFor(() -> DrawerUtils.getCurrentImage() != null); // the hints are asked for once it shows
        waitFor(() -> true);
        assertNull(showcase(second));
    }

    /**
     * Opens the editor on a file Uri through its own calling intent and takes it to the resumed
     * state.
     */
    private static ActivityController<EditScreenshotActivity> editor(File image) {
        return Robolectric.buildActivity(EditScreenshotActivity.class, EditScreenshotActivity
                .getCallingIntent(RuntimeEnvironment.getApplication(), Uri.fromFile(image))).setup();
    }

    /** Hides the showcase on screen, as a touch outside it does, and waits until it is gone. */
    private static void hide(Activity activity) throws InterruptedException {
        // showcase returns null when none is showing, so hide must be called only while one is
        // visible.
        ShowcaseView showcase = showcase(activity);
        showcase.hide();
        waitFor(() -> !showcase.isShowing());
    }

    private static boolean shown(String pref) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(pref, false);
    }

    private static ShowcaseView showcase(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first over the view tree, returning the first ShowcaseView that is showing; one that
     * is not showing is passed over, and if it is a ViewGroup its children are still searched.
     */
    private static ShowcaseView find(View view) {
        if (view instanceof ShowcaseView && ((ShowcaseView) view).isShowing()) {
            return (ShowcaseView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ShowcaseView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
