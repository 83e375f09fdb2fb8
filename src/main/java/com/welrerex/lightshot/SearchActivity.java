/*
 * Searches the user's uploaded screenshots by text and date range and shows them in a two-column
 * staggered grid that pages in more results while scrolling. The keyboard's search action starts a
 * first-page request with id "0"; the scroll listener asks for the next page from the id of the
 * last visible item, guarded by isLoading. Each response becomes gallery items appended to
 * galleryItems (cleared first on a first page), and each screenshot is saved locally on its own
 * thread. Calendar taps are debounced through the handler into applyDateRange, which only updates
 * the search object used by later requests.
 */
package com.welrerex.lightshot;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.BaseGalleryItem;
import com.welrerex.lightshot.models.Search;
import com.welrerex.lightshot.models.gallery.GalleryItem;
import com.welrerex.lightshot.server.RestAdapter;
import com.welrerex.lightshot.server.models.requests.SearchUserData;
import com.welrerex.lightshot.server.models.responses.GetUserScreensResponse;
import com.welrerex.lightshot.ui.adapters.GalleryAdapter;
import com.welrerex.lightshot.ui.views.widget.LightStaggeredGridLayoutManager;
import com.squareup.timessquare.CalendarPickerView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends BaseActivity {
	@BindView(R.id.search_text)
	protected EditText searchText;

	@BindView(R.id.search_date_range)
	protected TextView rangeValue;

	@BindView(R.id.search_calendar_btn)
	protected ImageButton calendarBtn;

	@BindView(R.id.calendar_view)
	protected CalendarPickerView calendar;

	@BindView(R.id.search_result_list)
	protected RecyclerView resultList;

	@BindView(R.id.content_loader)
	protected ContentLoadingProgressBar contentLoader;

	@BindView(R.id.search_status_container)
	protected View statusContainer;

	@BindView(R.id.search_status_text)
	protected TextView statusText;

	/**
	 * Backing list shared with the adapter; the scroll listener reads it by position and the
	 * response callback changes it before notifyDataSetChanged.
	 */
	private final ArrayList<BaseGalleryItem> galleryItems = new ArrayList<>();
	private GalleryAdapter adapter;

	/**
	 * Holds the text and date range sent with every request. The text watcher and
	 * applyDateRange update it.
	 */
	private Search search = new Search();
	private Handler handler = new Handler();

	private StaggeredGridLayoutManager mngr;
	/**
	 * Set when scrolling triggers a next page and cleared on any response or failure, so scrolling
	 * starts no second paging request while one is pending.
	 */
	private boolean isLoading;

	@Override
	protected void onCreate(@Nullable Bundle state) {
		super.onCreate(state);

		mTracker.setScreenName("search_images");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		setContentView(R.layout.activity_search);
		ButterKnife.bind(this);

		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) || actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchForScreenshots("0");
					return true;
				}

				return false;
			}
		});

		Date today = new Date();
		Date tomorrow;
		// calInst first yields tomorrow (now plus one day) and is then moved to a fixed earliest
		// date, which becomes the picker's lower bound.
		final Calendar calInst = Calendar.getInstance();
		calInst.setTime(new Date());
		calInst.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow = calInst.getTime();
		calInst.set(Calendar.YEAR, 2010);
		calInst.set(Calendar.MONTH, Calendar.JUNE);
		calInst.set(Calendar.DAY_OF_MONTH, 1);

		Date selectedDate = today;
		if (selectedDate.getTime() > tomorrow.getTime()) {
			selectedDate = new Date(tomorrow.getTime() - DateUtils.HOUR_IN_MILLIS);
		}

		calendar.init(calInst.getTime(), tomorrow).inMode(CalendarPickerView.SelectionMode.RANGE).withSelectedDate(selectedDate);
		calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
			public void onDateSelected(Date date) {
				// Each tap cancels the pending apply and restarts a three second delay, so the
				// range is applied only after the user pauses; taps at 0 s and 2 s apply once, at
				// 5 s.
				handler.removeCallbacks(applyDateRange);
				handler.postDelayed(applyDateRange, 3000);
			}

			public void onDateUnselected(Date date) {

			}
		});

		// Two vertical spans; the scroll listener reads exactly two entries from
		// findLastVisibleItemPositions, so changing the span count means changing that code too.
		mngr = new LightStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		resultList.setLayoutManager(mngr);

		adapter = new GalleryAdapter(galleryItems);
		resultList.setAdapter(adapter);

		resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				int itemCount = mngr.getItemCount();
				// The later of the two columns' last visible positions: with even rows the last item
				// sits in the second column.
				int[] lastVisibleItems = mngr.findLastVisibleItemPositions(null);
				int lastVisibleItem = Math.max(lastVisibleItems[0], lastVisibleItems[1]);
				// itemCount <= lastVisibleItem + 1 holds once the last adapter position is on
				// screen: with 40 items and last visible position 39, 40 <= 40 starts a load.
				if (!isLoading && itemCount <= (lastVisibleItem + 1)) {
					// A position of -1 (nothing visible) or one past the list is skipped, and only
					// a GalleryItem supplies the image id used as the paging cursor.
					if (galleryItems.size() > lastVisibleItem && lastVisibleItem >= 0) {
						BaseGalleryItem item = galleryItems.get(lastVisibleItem);
						if (item instanceof GalleryItem) {
							isLoading = true;
							searchForScreenshots(((GalleryItem) item).screenshot.getImageId());
						}
					}
				}
			}
		});

		contentLoader.hide();
	}

	@OnTextChanged(R.id.search_text)
	protected void onTextChanged(CharSequence s, int start, int before, int count) {
		// Keeps the search text in step with every edit; requests read it later, so typing alone
		// does not search.
		search.setText(s.toString());
	}

	public void hideKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private void searchForScreenshots(final String lastElID) {
		hideKeyboard(searchText);

		SearchUserData userData = new SearchUserData();

		// Empty or "0" marks a new search: the status line shows a searching message and the
		// response replaces rather than extends the list.
		final boolean firstPage = TextUtils.isEmpty(lastElID) || "0".equals(lastElID);
		if (firstPage) {
			statusContainer.setVisibility(View.VISIBLE);
			statusText.setText(R.string.searching_images);
		}

		// 90 density-independent pixels converted to pixels, e.g. 180 at density 2.0, sent as both
		// thumbnail height and width.
		int thumbSize = (int)(90.0f * getResources().getDisplayMetrics().density);
		// The token is read from default shared preferences under "token" and sent empty if none
		// is stored.
		userData.params.appToken = PreferenceManager.getDefaultSharedPreferences(this).getString("token", "");
		userData.params.count = 100;
		userData.params.startId36 = lastElID;
		userData.params.query = search.getText() == null ? "" : search.getText();
		userData.params.startDate = search.getStart();
		userData.params.endDate = search.getEnd();
		userData.params.desiredThumbHeight = thumbSize;
		userData.params.desiredThumbWidth = thumbSize;

		Map<String, String> eventParams = new HashMap<>();
		eventParams.put("search_text", userData.params.query);

		mTracker.send(new HitBuilders.EventBuilder()
			.setAction("searching_for_screenshots")
			.setAll(eventParams)
			.build());

		// The call is enqueued, so its callbacks arrive later on Retrofit's Android callback
		// executor, the main thread, which lets them touch views and galleryItems directly.
		RestAdapter.getInstance((LightshotApplication) getApplication()).getWebService().searchUserImages(userData).enqueue(new Callback<GetUserScreensResponse>() {
			@Override
			public void onResponse(Call<GetUserScreensResponse> call, Response<GetUserScreensResponse> response) {
				// isLoading is cleared before the body check, so a response without a body still
				// allows another scroll-triggered load; such a response leaves the list and status
				// unchanged.
				isLoading = false;
				if (response.body() == null) {
					return;
				}

				final ArrayList<GetUserScreensResponse.ScreenshotBean> screens = response.body().result.screens;
				// A first page drops old results and shows "nothing found" when empty; a later
				// page only hides the status, even if it adds nothing.
				if (firstPage) {
					galleryItems.clear();
					if (screens.size() == 0) {
						statusContainer.setVisibility(View.VISIBLE);
						statusText.setText(R.string.nothing_found);
					} else {
						statusContainer.setVisibility(View.INVISIBLE);
					}
				} else {
					statusContainer.setVisibility(View.INVISIBLE);
				}

				for (GetUserScreensResponse.ScreenshotBean s : screens) {
					final GalleryItem galleryItem = new GalleryItem();
					galleryItem.screenshot.setImageId(s.id);
					galleryItem.screenshot.setThumbUrl(s.thumb);
					galleryItem.screenshot.setImageUrl(s.url);
					galleryItem.screenshot.setMine(true);
					galleryItem.screenshot.setShareUrl(s.shareUrl);
					galleryItem.screenshot.setUploaded(true);
					galleryItem.screenshot.setUploadDate(s.date);
					galleryItem.screenshot.setMine(true);

					// Each screenshot is stored or updated in the database on a separate thread
					// while the item joins the list at once without waiting; a SQLException is
					// only logged.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								final SqLiteHelper helper = SqLiteHelper.getInstance(SearchActivity.this);
								helper.getScreenshotsDao().createOrUpdate(galleryItem.screenshot);
							} catch (SQLException e) {
								e.printStackTrace();
								Crashlytics.logException(e);
							}
						}
					}).start();

					galleryItems.add(galleryItem);
				}

				// The whole grid is refreshed after each page, not just the appended range.
				adapter.notifyDataSetChanged();
				contentLoader.hide();
			}

			@Override
			public void onFailure(Call<GetUserScreensResponse> call, Throwable t) {
				// A failure keeps the existing list, and a first page says so in the status. isLoading
				// is reset so further scrolling can retry.
				isLoading = false;
				if (firstPage) {
					statusText.setText(R.string.loading_image_error);
				}
				contentLoader.hide();
			}
		});
	}

	@OnClick(R.id.search_calendar_btn)
	protected void onCalendarClick() {
		hideKeyboard(searchText);

		mTracker.send(new HitBuilders.EventBuilder().setAction("open_calendar").build());

		// Toggling here does not cancel a pending applyDateRange, which hides the calendar again
		// when it runs.
		if (calendar.getVisibility() == View.VISIBLE) {
			calendar.setVisibility(View.GONE);
		} else {
			calendar.setVisibility(View.VISIBLE);
		}
	}

	// Hides the calendar and applies the selected date range to the search.
	private Runnable applyDateRange = new Runnable() {
		@Override
		public void run() {
			// Runs on the main thread through the handler three seconds after the last date tap;
			// it changes only the search object, so the new range takes effect with the next
			// request.
			List<Date> selectedDates = calendar.getSelectedDates();
			calendar.setVisibility(View.GONE);

			// The first and last selected dates give the bounds. A single day sets only the start
			// and clears the end. No selection clears both.
			if (selectedDates.size() >= 2) {
				search.setStart(selectedDates.get(0));
				search.setEnd(selectedDates.get(selectedDates.size() - 1));
			} else if (selectedDates.size() > 0) {
				search.setStart(selectedDates.get(0));
				search.setEnd(null);
			} else {
				search.setStart(null);
				search.setEnd(null);
			}
		}
	};
}
