/*
 * Shows the recently viewed screenshots as a vertical staggered grid, with the most recent view
 * first, and reloads them on pull-to-refresh. onViewCreated sets up the layout manager, the
 * adapter and the refresh listener, then runs the first load; each later load comes from the
 * refresh gesture. loadGalleryItems reads the recently viewed rows through the shared SQLite
 * helper and copies each one into a new gallery item. These items go into the one list the adapter
 * was built over. It then tells the adapter which ranges were removed and inserted.
 */
package com.welrerex.lightshot.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.BaseGalleryItem;
import com.welrerex.lightshot.models.RecentlyViewedTable;
import com.welrerex.lightshot.models.Screenshot;
import com.welrerex.lightshot.models.gallery.GalleryItem;
import com.welrerex.lightshot.ui.BaseFragment;
import com.welrerex.lightshot.ui.adapters.GalleryAdapter;
import com.welrerex.lightshot.ui.views.widget.LightStaggeredGridLayoutManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ViewAllRecentScreenshotsFragment extends BaseFragment {
    /**
     * The adapter holds this same list instance, so the loader refills it in place rather than
     * replacing it.
     */
    private final ArrayList<BaseGalleryItem> galleryItems = new ArrayList<>();

    @BindView(R.id.swiperefresh)
    protected SwipeRefreshLayout refreshLayout;

    @BindView(R.id.main_gallery_list)
    protected RecyclerView galleryList;

    private GalleryAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_recent_screenshots, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        final LightStaggeredGridLayoutManager gridLayoutManager = new LightStaggeredGridLayoutManager(
                getResources().getInteger(R.integer.column_count),
                StaggeredGridLayoutManager.VERTICAL);

        gridLayoutManager.setScrollEnabled(true);

        galleryList.setLayoutManager(gridLayoutManager);
        adapter = new GalleryAdapter(galleryItems);
        galleryList.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned on here and turned off at the end of loadGalleryItems,
                // which queries the database directly within this same call.
                refreshLayout.setRefreshing(true);
                loadGalleryItems();
            }
        });

        loadGalleryItems();
    }

    private void loadGalleryItems() {
        // Captured before clearing so the removal notice below covers exactly the rows the adapter
        // was showing; for example, 5 old rows give notifyItemRangeRemoved(0, 5).
        int oldSize = galleryItems.size();
        galleryItems.clear();

        try {
            // Passing false to orderBy sorts viewedDate descending, so the most recently viewed
            // screenshot comes first.
            final QueryBuilder<RecentlyViewedTable, ?> recentlyViewedTableQueryBuilder = SqLiteHelper.getInstance(getActivity())
                    .getRecentlyViewedDao()
                    .queryBuilder()
                    .orderBy("viewedDate", false);

            final List<RecentlyViewedTable> list = recentlyViewedTableQueryBuilder.query();

            if (list.size() > 0) {
                for (RecentlyViewedTable image : list) {

                    final GalleryItem item = new GalleryItem();
                    // Fields are copied one by one into a fresh gallery item instead of reusing
                    // the stored screenshot. The share URL is rebuilt from the image id, and every
                    // item is marked as uploaded.
                    Screenshot screenshot = image.getImage();
                    item.screenshot.setImageId(screenshot.getImageId());
                    item.screenshot.setThumbUrl(screenshot.getThumbUrl());
                    item.screenshot.setImageUrl(screenshot.getImageUrl());
                    item.screenshot.setShareUrl(String.format("https://prnt.sc/%s", screenshot.getImageId()));
                    item.screenshot.setUploadDate(screenshot.getUploadDate());
                    item.screenshot.setUploaded(true);

                    galleryItems.add(item);
                }
            }
        } catch (SQLException e) {
            // On a database error the list stays empty after the clear, so the grid ends up blank;
            // the error is only printed and reported to Crashlytics.
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // Runs whether or not the query succeeded, so a failed load still stops the refresh
        // spinner.
        refreshLayout.setRefreshing(false);

        // Skipped when no rows were shown before, as on the first load.
        if (oldSize > 0) {
            adapter.notifyItemRangeRemoved(0, oldSize);
        }

        // New rows are announced as inserted at the top, and then the same range is marked as
        // changed. For example, 5 old rows and 3 new rows give remove(0,5), insert(0,3) and
        // change(0,3). The list is disabled while these calls run and enabled again afterwards.
        galleryList.setEnabled(false);
        adapter.notifyItemRangeInserted(0, galleryItems.size());
        adapter.notifyItemRangeChanged(0, galleryItems.size());
        galleryList.setEnabled(true);
    }
}
