/*
 * Checks that RecentImagesActivity lists recently viewed images newest first by viewed date. It
 * also provides viewed(), which GalleryTest uses to fill its recently viewed strip.
 */
package com.welrerex.lightshot;

import android.support.v7.widget.RecyclerView;

import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.RecentlyViewedTable;
import com.welrerex.lightshot.models.Screenshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static com.welrerex.lightshot.TestSupport.openedImage;
import static com.welrerex.lightshot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RecentImagesTest {
    @Test
    public void listsViewedImagesNewestFirst() throws Exception {
        TestSupport.freshDatabase();
        viewed("first", 1000);
        viewed("later", 5000);

        RecentImagesActivity activity = Robolectric.buildActivity(RecentImagesActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.main_gallery_list);
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("later", openedImage(activity, list, 0));
        assertEquals("first", openedImage(activity, list, 1));
    }

    /** Stores a screenshot and its recently viewed row, as the viewer does. */
    static void viewed(String id, long time) throws Exception {
        SqLiteHelper helper = SqLiteHelper.getInstance(RuntimeEnvironment.getApplication());
        Screenshot screenshot = new Screenshot();
        screenshot.setImageId(id);
        screenshot.setUploadDate(new Date(time));
        helper.getScreenshotsDao().create(screenshot);
        RecentlyViewedTable row = new RecentlyViewedTable();
        row.setImageId(id);
        row.setImage(screenshot);
        row.setViewedDate(new Date(time));
        helper.getRecentlyViewedDao().create(row);
    }
}
