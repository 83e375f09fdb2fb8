/*
 * Shows the user's gallery as a staggered grid backed by ScreenshotsLoader. reload asks the loader
 * for a fresh list, and its INTENT_UPDATED_DATA broadcast makes showGalleryItems rebuild
 * galleryItems with ad rows, then repeat any reload that was requested mid-load. Scrolling to the
 * end calls loadMore, which appends the page after the last screenshot shown. Upload, delete and
 * permission broadcasts trigger reloads, while the undo-delete receiver is registered only between
 * onResume and onPause.
 */
package com.welrerex.lightshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.analytics.HitBuilders;
import com.welrerex.lightshot.models.BaseGalleryItem;
import com.welrerex.lightshot.models.gallery.AdGalleryItem;
import com.welrerex.lightshot.models.gallery.GalleryItem;
import com.welrerex.lightshot.server.ImageUploader;
import com.welrerex.lightshot.ui.adapters.GalleryAdapter;
import com.welrerex.lightshot.ui.tutorial.Tutorial;
import com.welrerex.lightshot.ui.tutorial.TutorialQueue;
import com.welrerex.lightshot.ui.views.widget.LightStaggeredGridLayoutManager;
import com.welrerex.lightshot.utils.ImageUtils;
import com.welrerex.lightshot.utils.PrefsUtils;
import com.welrerex.lightshot.utils.ScreenshotsLoader;

import java.util.ArrayList;

/**
 * The signed-in user's gallery: recently viewed strip, newest local screenshot, uploads and the
 * user's screenshots in a staggered grid that ScreenshotsLoader fills. The camera button and the
 * toolbar's device gallery item open the editor through CameraActivity.
 */
public class MainActivity extends CameraActivity {
    @BindView(R.id.swiperefresh)
    protected SwipeRefreshLayout refreshLayout;

    @BindView(R.id.main_gallery_list)
    protected RecyclerView galleryList;

    /**
     * The adapter's own list, refilled in place from the loader's items.
     */
    private final ArrayList<BaseGalleryItem> galleryItems = new ArrayList<>();
    private GalleryAdapter adapter;
    private LightStaggeredGridLayoutManager layoutManager;
    private ScreenshotsLoader screenshotsLoader;
    private final Tutorial tutorials = new Tutorial();

    // screenshots shown so far, counted to place the ad rows
    private int shownScreenshots;
    /**
     * Set while a page from loadMore is in flight so the scroll listener doesn't ask again;
     * cleared once that page is appended.
     */
    private boolean isLoadingMore;
    // the loader drops a load asked for while one runs, so that request is repeated afterwards
    private boolean reloadPending;

    private BroadcastReceiver dataUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the list from the loader's items first, then issues any reload that was
            // asked for while that load ran.
            showGalleryItems();
            if (reloadPending) {
                reloadPending = false;
                reload();
            }
        }
    };

    /**
     * Uploads starting or ending, deleted or restored images and newly granted storage permissions
     * all reload the list.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    // The delete snackbar's undo; registered only while this screen is in front, like the viewer's.
    private BroadcastReceiver undoDeleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id from the snackbar's intent goes to ImageUtils.undoDelete, with the grid as
            // its view.
            ImageUtils.undoDelete(MainActivity.this, galleryList, intent.getStringExtra("screenshot_id"));
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        mTracker.setScreenName("gallery");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The column count comes from resources, so it can differ per screen configuration.
        layoutManager = new LightStaggeredGridLayoutManager(
                getResources().getInteger(R.integer.column_count),
                StaggeredGridLayoutManager.VERTICAL);
        galleryList.setLayoutManager(layoutManager);
        adapter = new GalleryAdapter(galleryItems);
        galleryList.setAdapter(adapter);
        galleryList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A staggered grid reports one last visible position per column and the largest is
                // kept; -1 remains only when no column reports a position.
                int lastVisible = -1;
                for (int position : layoutManager.findLastVisibleItemPositions(null)) {
                    lastVisible = Math.max(lastVisible, position);
                }
                // Example: with 30 items and columns ending at 27, 29 and 28, lastVisible is 29
                // and 29 + 1 >= 30 calls loadMore.
                if (!isLoadingMore && lastVisible >= 0 && lastVisible + 1 >= layoutManager.getItemCount()) {
                    loadMore();
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mTracker.send(new HitBuilders.EventBuilder().setAction("gallery_pull_to_refresh").build());
                reload();
            }
        });

        screenshotsLoader = new ScreenshotsLoader(this);
        registerReceiver(dataUpdatedReceiver, new IntentFilter(ScreenshotsLoader.INTENT_UPDATED_DATA));
        IntentFilter reloadFilter = new IntentFilter(ImageUploader.INTENT_UPLOAD_UPDATE_ACTION);
        reloadFilter.addAction(ImageUploader.INTENT_UPLOAD_END_ACTION);
        reloadFilter.addAction(ImageUtils.INTENT_ACTION_IMAGE_DELETED);
        reloadFilter.addAction(BaseActivity.BASE_PERMISSIONS_GRANTED);
        registerReceiver(reloadReceiver, reloadFilter);

        // The spinner is on for the first load and is turned off in showGalleryItems.
        refreshLayout.setRefreshing(true);
        reload();
    }

    private void reload() {
        if (screenshotsLoader.getIsLoading().get()) {
            reloadPending = true;
            return;
        }
        screenshotsLoader.loadGalleryItems(true);
    }

    private void showGalleryItems() {
        // The list is rebuilt from scratch, so the ad counter restarts at zero with it.
        galleryItems.clear();
        shownScreenshots = 0;
        // Iterating a copy means a change to the loader's list during the loop can't raise
        // ConcurrentModificationException.
        for (BaseGalleryItem item : new ArrayList<>(screenshotsLoader.getBaseGalleryItems())) {
            addGalleryItem(item);
        }
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
        // Posted to the list so the tutorial looks for views only after the new rows have had a
        // layout pass.
        galleryList.post(new Runnable() {
            @Override
            public void run() {
                showTutorial();
            }
        });
    }

    private void addGalleryItem(BaseGalleryItem item) {
        galleryItems.add(item);
        // Only GalleryItems count, and the counter is pre-incremented, so ads follow the 10th,
        // 20th and later screenshots; with ADS_PER_10_ITEMS at 1, 25 screenshots get two ad rows.
        if (item instanceof GalleryItem && ++shownScreenshots % 10 == 0) {
            for (int i = 0; i < PrefsUtils.ADS_PER_10_ITEMS; i++) {
                galleryItems.add(new AdGalleryItem());
            }
        }
    }

    /**
     * Asks for the page after the last screenshot in the list; items already shown are skipped.
     */
    private void loadMore() {
        String lastId = null;
        // Walks back past ad rows to the last GalleryItem; with no screenshot in the list there is
        // nothing to page from, and isLoadingMore stays false.
        for (int i = galleryItems.size() - 1; i >= 0 && lastId == null; i--) {
            if (galleryItems.get(i) instanceof GalleryItem) {
                lastId = ((GalleryItem) galleryItems.get(i)).screenshot.getImageId();
            }
        }
        if (lastId == null) {
            return;
        }
        isLoadingMore = true;
        screenshotsLoader.loadMore(lastId, new ScreenshotsLoader.LoadMoreCallback() {
            @Override
            public void onMoreLoaded(final ArrayList<GalleryItem> screenshots) {
                // The list and adapter are changed on the UI thread, whatever thread the callback
                // runs on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int start = galleryItems.size();
                        for (GalleryItem item : screenshots) {
                            if (!isShown(item.screenshot.getImageId())) {
                                addGalleryItem(item);
                            }
                        }
                        // Only the appended range is notified; when every item was already shown
                        // the range has size zero.
                        adapter.notifyItemRangeInserted(start, galleryItems.size() - start);
                        isLoadingMore = false;
                    }
                });
            }
        });
    }

    private boolean isShown(String imageId) {
        for (BaseGalleryItem item : galleryItems) {
            // A null id never counts as shown, so an item without one is always appended.
            if (item instanceof GalleryItem && imageId != null
                    && imageId.equals(((GalleryItem) item).screenshot.getImageId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The newest-screenshot hint needs that row on screen; scrolling stays off while a hint shows.
     */
    private void showTutorial() {
        // The posted call can run after the activity starts finishing, and then no tutorial is
        // shown.
        if (isFinishing()) {
            return;
        }
        TutorialQueue queue = new TutorialQueue();
        queue.addItem(Tutorial.TutorialType.TOOLBAR_GALLERY, R.id.menu_gallery);
        // The newest-screenshot hint is queued only when a view with that id is on screen.
        if (findViewById(R.id.upload_image) != null) {
            queue.addItem(Tutorial.TutorialType.NEW_SCREENSHOT, R.id.upload_image);
        }
        // Scrolling is off before the hints start and back on in their completion runnable.
        layoutManager.setScrollEnabled(false);
        tutorials.showTutorials(this, queue.build(), new Runnable() {
            @Override
            public void run() {
                layoutManager.setScrollEnabled(true);
            }
        });
    }

    @OnClick(R.id.auth_fab)
    protected void onImageCaptureClick() {
        mTracker.send(new HitBuilders.EventBuilder().setAction("open_device_camera").build());
        startImageCapture();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_gallery) {
            mTracker.send(new HitBuilders.EventBuilder().setAction("open_device_gallery").build());
            startPickFromGallery();
            return true;
        } else if (id == R.id.menu_search) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        } else if (id == R.id.menu_settings) {
            mTracker.send(new HitBuilders.EventBuilder().setAction("open_settings").build());
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(undoDeleteReceiver, new IntentFilter(ImageUtils.INTENT_ACTION_IMAGE_UNDO_DELETE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registration in onResume, each time the screen leaves the front.
        unregisterReceiver(undoDeleteReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tutorials.destroyViews();
        // These two receivers stay registered from onCreate to here, so the list can reload while
        // the screen is in the background.
        unregisterReceiver(dataUpdatedReceiver);
        unregisterReceiver(reloadReceiver);
    }
}
