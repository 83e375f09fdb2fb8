package com.welrerex.lightshot;

import android.Manifest;
import android.app.Application;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welrerex.lightshot.server.RestAdapter;
import com.welrerex.lightshot.stub.ServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static com.welrerex.lightshot.TestSupport.openedImage;
import static com.welrerex.lightshot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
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
