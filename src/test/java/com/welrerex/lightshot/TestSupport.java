package com.welrerex.lightshot;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.welrerex.lightshot.databases.SqLiteHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the screen tests. */
final class TestSupport {
    private TestSupport() {
    }

    /** SqLiteHelper is a process-wide singleton; each test gets a helper on its own database. */
    static void freshDatabase() throws Exception {
        Field instance = SqLiteHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper (and its frames) until the condition holds, while server threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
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
