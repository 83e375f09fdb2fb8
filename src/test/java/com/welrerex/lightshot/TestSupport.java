package com.welrerex.lightshot;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;

import com.welrerex.lightshot.databases.SqLiteHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import sun.misc.Unsafe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the screen tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /** SqLiteHelper is a process-wide singleton; each test gets a helper on its own database. */
    static void freshDatabase() throws Exception {
        Field instance = SqLiteHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The files as a device has them: the public Pictures folder inside external storage, and
     * java.io.tmpdir (where File.createTempFile writes) at this app's cache dir, both within the
     * FileProvider paths; FileProvider's roots and SqLiteHelper are this test's, not the first one's.
     */
    public static void hostLikeADevice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Android reads the property on each call; the JDK once per process, into File.TempDirectory
        Field tmpdir = Class.forName("java.io.File$TempDirectory").getDeclaredField("tmpdir");
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        unsafe.putObject(unsafe.staticFieldBase(tmpdir), unsafe.staticFieldOffset(tmpdir), new File(app.getCacheDir().getPath()));
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        freshDatabase();
    }

    /** Runs the main looper (and its frames) until the condition holds, while server threads work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the grid cell at position and returns the image id the viewer was asked to open. */
    static String openedImage(Activity activity, RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity()
                .getStringExtra(ScreenshotViewerActivity.INTENT_PARAM_IMAGE_ID);
    }
}
