package com.welrerex.lightshot;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.squareup.timessquare.CalendarCellView;
import com.welrerex.lightshot.stub.ServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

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
            String[] me = StubSeed.signIn("me");
            StubSeed.useAccount(me);
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < 101; i++) {
                ids.add(0, Uri.parse(StubSeed.upload(me[1])).getLastPathSegment());
            }
            SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();

            search(search, ids.get(7));
            waitFor(() -> search.resultList.getAdapter().getItemCount() == 1);
            assertEquals(ids.get(7), openedImage(search, search.resultList, 0));
            search(search, "no such text");
            waitFor(() -> search.statusText.getText().toString().equals(search.getString(R.string.nothing_found)));
            assertEquals(0, search.resultList.getAdapter().getItemCount());

            // The server answers 100 a page; the end of the list asks for the rest after the last id.
            search(search, "");
            waitFor(() -> search.resultList.getAdapter().getItemCount() == 100);
            search.resultList.scrollToPosition(99);
            waitFor(() -> search.resultList.getAdapter().getItemCount() == 101);
            search.resultList.scrollToPosition(100);
            waitFor(() -> search.resultList.findViewHolderForAdapterPosition(100) != null);
            assertEquals(ids.get(100), openedImage(search, search.resultList, 100));

            // A range of past days leaves out today's uploads.
            search.calendarBtn.performClick();
            assertEquals(View.VISIBLE, search.calendar.getVisibility());
            tap(search, 3);
            tap(search, 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(View.GONE, search.calendar.getVisibility());
            search(search, "");
            waitFor(() -> search.statusText.getText().toString().equals(search.getString(R.string.nothing_found)));
        } finally {
            stub.stop();
        }
    }

    private static void search(SearchActivity search, String text) {
        search.searchText.setText(text);
        search.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Taps the calendar's cell for the day that many days ago. */
    private static void tap(SearchActivity search, int daysAgo) throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        search.calendar.scrollToDate(day.getTime());
        String number = String.valueOf(day.get(Calendar.DAY_OF_MONTH));
        View[] cell = new View[1];
        waitFor(() -> (cell[0] = find(search.calendar.getChildAt(0), number)) != null);
        cell[0].performClick();
    }

    private static View find(View view, String number) {
        if (view instanceof CalendarCellView) {
            CalendarCellView cell = (CalendarCellView) view;
            return cell.isCurrentMonth() && cell.getDayOfMonthTextView().getText().toString().equals(number) ? cell : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), number);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
