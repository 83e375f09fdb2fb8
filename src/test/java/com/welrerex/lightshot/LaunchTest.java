/*
 * Builds the activity that the package's launch intent names, after checking that it is
 * AuthActivity. It saves a PNG of the first screen, then clicks through any first-run hints and
 * saves the screen again. The window is rendered natively at a fixed 360×640 dp xhdpi size, so the
 * saved images have a set size.
 */
package com.welrerex.lightshot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.welrerex.lightshot.stub.ServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app as Android would: the manifest's launcher activity, against the server stand-in.
 * Writes the screen it shows first to screens/launcher.png and, once its first-run hints have
 * been tapped away, the login screen to screens/login.png (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest {
    @Test
    public void launcherShowsLoginScreen() throws Exception {
        ServerStub.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(AuthActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(AuthActivity.class, launch).setup().get();
        TestSupport.waitFor(() -> true);
        write(activity, "launcher.png");

        // Makes at most eight passes. Each pass clicks the visible hint button, or else the OK
        // button, and the loop stops as soon as neither is found.
        for (int i = 0; i < 8; i++) {
            View next = shown(activity.getWindow().getDecorView(), com.github.amlcurran.showcaseview.R.id.showcase_button);
            if (next == null) {
                next = activity.findViewById(R.id.button_ok);
            }
            if (next == null) {
                break;
            }
            next.performClick();
            TestSupport.waitFor(() -> true);
        }
        write(activity, "login.png");
        assertTrue(activity.findViewById(R.id.auth_via_google_btn).isShown());
        assertTrue(activity.findViewById(R.id.auth_via_facebook_btn).isShown());
    }

    /** The hint's button on screen: hidden hints stay in the window. */
    private static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void write(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the activity must be set up before
        // this is called.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output folder comes from the "screens" system property, or "screens" under the
        // working directory, and is created if missing.
        File out = new File(System.getProperty("screens", "screens"), name);
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
