/*
 * Drives SearchActivity against a ServerStub. The test signs in and uploads 101 screenshots, then
 * checks three things: a text search for one id, paging of the empty query as the list scrolls,
 * and that a calendar range of past days shuts out today's uploads. The helpers search and pickDay
 * type into the field and tap calendar cells the way a user does. Each step is awaited with
 * waitFor, which idles the main looper while the stub's threads answer.
 */
package com.welrerex.lightshot;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.squareup.timessquare.CalendarCellView;
import com.welrerex.lightshot.stub.ServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import static com.welrerex.lightshot.TestSupport.openedImage;
import static com.welrerex.lightshot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void findsByTextPagesOnScrollAndNarrowsByRange() throws Exception {
        TestSupport.freshDatabase();
        ServerStub stub = ServerStub.start();
        try {
            String appToken = ScreenshotViewerTest.signIn("me");
            // 101 uploads is one more than a page of 100, so exactly one item has to come from a
            // second request.
            for (int i = 0; i < 101; i++) ScreenshotViewerTest.upload(appToken);
            ArrayList<String> ids = new ArrayList<>(stub.screens.keySet()); // oldest first
            SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
            // A screenshot id typed as search text should match that one upload only, hence the
            // wait for a count of 1.
            search(search, ids.get(7));
            waitFor(() -> search.resultList.getAdapter().getItemCount() == 1);

            // 100 a page; scrolling to the end asks for the rest after the last id
            search(search, "");
            waitFor(() -> search.resultList.getAdapter().getItemCount() == 100);
            // Scrolls 400 px per try until position 100 (the 101st item) is bound; reaching the
            // end of the list is what triggers the second page.
            waitFor(() -> {
                search.resultList.scrollBy(0, 400);
                return search.resultList.findViewHolderForAdapterPosition(100) != null;
            });
            // Exactly 101, so the second page added only the one remaining item and repeated none
            // of the first 100.
            assertEquals(101, search.resultList.getAdapter().getItemCount());
            // The last position holds ids.get(0), the first upload, so the list runs newest first.
            assertEquals(ids.get(0), openedImage(search, search.resultList, 100));

            // a range of past days leaves today's uploads out
            search.calendarBtn.performClick();
            // Picks three days ago as the start and then two days ago as the end; both lie before
            // today, so none of the 101 uploads fall inside.
            pickDay(search, 3);
            pickDay(search, 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            search(search, "");
            waitFor(() -> search.statusText.getText().equals(search.getText(R.string.nothing_found)));
        } finally {
            stub.stop();
        }
    }

    /**
     * Sends the text through onEditorAction with IME_ACTION_SEARCH, the path the keyboard's search
     * key takes; an empty string lists everything.
     */
    private static void search(SearchActivity search, String text) {
        search.searchText.setText(text);
        search.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Works out the date daysAgo back, scrolls the calendar to it, then looks for the cell showing
     * that day number.
     */
    private static void pickDay(SearchActivity search, int daysAgo) throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        search.calendar.scrollToDate(day.getTime());
        String number = "" + day.get(Calendar.DAY_OF_MONTH);
        ArrayList<View> views = new ArrayList<>();
        waitFor(() -> {
            views.clear();
            search.calendar.findViewsWithText(views, number, View.FIND_VIEWS_WITH_TEXT);
            // findViewsWithText also matches text that merely contains the number, so for day 1 it
            // returns "10" to "31" as well, plus the adjacent month's "1" cells; only exact text
            // in a current-month cell is kept.
            views.removeIf(v -> !number.equals(((TextView) v).getText().toString()) || !((CalendarCellView) v.getParent()).isCurrentMonth());
            return !views.isEmpty();
        });
        ((View) views.get(0).getParent()).performClick();
    }
}
