/*
 * Shows recently viewed screenshots as a horizontal strip inside one gallery row. The strip has
 * "next" and "previous" buttons and a "view all" button that opens RecentImagesActivity. The row's
 * RecentImagesGalleryItem is shared by the outer holder, the scroll listener and the inner
 * ImagesAdapter. Each of them reads item.images when it runs, so the list, the item count and the
 * button visibility follow whatever bindView stored last. One LinearLayoutManager drives the list,
 * and the click handlers, the scroll listener and bindView all read its positions. Tapping a
 * thumbnail sends an analytics event when the app's Application is LightshotApplication, then
 * opens the screenshot viewer.
 */
package com.welrerex.lightshot.ui.views.gallery;

import android.content.Intent;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welrerex.lightshot.LightshotApplication;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.RecentImagesActivity;
import com.welrerex.lightshot.ScreenshotViewerActivity;
import com.welrerex.lightshot.models.RecentlyViewedTable;
import com.welrerex.lightshot.models.Screenshot;
import com.welrerex.lightshot.models.gallery.RecentImagesGalleryItem;

public class RecentScreenshotViewsHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.recently_images_list)
    protected RecyclerView imagesList;

    @BindView(R.id.scroll_left_list_to_next)
    protected ImageButton scrollNextButton;
    @BindView(R.id.scroll_right_list_to_prev)
    protected ImageButton scrollPrevButton;

    /**
     * Horizontal layout manager. The scroll buttons and the visibility checks all ask it for the
     * first and last visible positions.
     */
    private final LinearLayoutManager mngr;
    /**
     * Current row data, first set in the constructor and then replaced on each bindView. The
     * scroll listener and the adapter dereference it on every call.
     */
    private RecentImagesGalleryItem item;
    private ImagesAdapter adapter;

    public RecentScreenshotViewsHolder(View itemView, RecentImagesGalleryItem galleryRow) {
        super(itemView);
        this.item = galleryRow;
        // Binding has to happen before imagesList is used below, because the annotated fields stay
        // null until then.
        ButterKnife.bind(this, itemView);
        mngr = new LinearLayoutManager(itemView.getContext());
        mngr.setOrientation(LinearLayoutManager.HORIZONTAL);
        imagesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Shows "next" while items remain past the last visible one. With 10 images and
                // index 4 last visible, 5 < 10, so it is shown. With index 9 last visible, 10 is
                // not < 10, so it is hidden.
                if ((mngr.findLastVisibleItemPosition() + 1) < item.images.size()) {
                    scrollNextButton.setVisibility(View.VISIBLE);
                    DrawableCompat.setTint(scrollNextButton.getDrawable(), scrollNextButton.getResources().getColor(R.color.black));
                } else {
                    scrollNextButton.setVisibility(View.GONE);
                }
                // Shows "previous" once the first fully visible item is past index 0, so the strip
                // can scroll back.
                if (mngr.findFirstCompletelyVisibleItemPosition() > 0) {
                    scrollPrevButton.setVisibility(View.VISIBLE);
                    DrawableCompat.setTint(scrollPrevButton.getDrawable(), scrollPrevButton.getResources().getColor(R.color.black));
                } else {
                    scrollPrevButton.setVisibility(View.GONE);
                }
            }
        });
        imagesList.setLayoutManager(mngr);
    }

    @OnClick(R.id.recently_viewed_view_all_btn)
    protected void onViewMoreClick() {
        Intent intent = new Intent(imagesList.getContext(), RecentImagesActivity.class);
        imagesList.getContext().startActivity(intent);
    }

    @OnClick(R.id.scroll_left_list_to_next)
    protected void onScrollClick() {
        // Puts the last visible item, which may be only partly shown, at the start edge with no
        // offset, which moves forward about one screenful. If items 0 to 4 are visible with 4 cut
        // off, item 4 becomes the first one shown.
        mngr.scrollToPositionWithOffset(mngr.findLastVisibleItemPosition(), 0);
    }

    @OnClick(R.id.scroll_right_list_to_prev)
    protected void onPrevScrollClick() {
        // Scroll back by the number of fully visible items, not below the start
        int position = mngr.findFirstCompletelyVisibleItemPosition();
        // Worked example: if the first fully visible item is 6 and the last is 9, the target is 6
        // - 3 = 3. If the first is 2 and the last is 5, the result is -1, which is clamped to 0.
        int targetPosition = position - (mngr.findLastCompletelyVisibleItemPosition() - position);
        if (targetPosition <= 0) {
            targetPosition = 0;
        }
        mngr.scrollToPosition(targetPosition);
    }

    public void bindView(RecentImagesGalleryItem item) {
        this.item = item;
        // A fresh adapter is created on every bind, and setAdapter drops the views that were laid
        // out for the previous item.
        adapter = new ImagesAdapter();
        imagesList.setAdapter(adapter);
        // This runs straight after setAdapter, before the new list is laid out. When no child is
        // laid out, the manager reports -1. In that case "next" shows whenever there is at least
        // one image and "previous" stays hidden, and the scroll listener corrects both once the
        // list scrolls.
        if ((mngr.findLastCompletelyVisibleItemPosition() + 1) < item.images.size()) {
            scrollNextButton.setVisibility(View.VISIBLE);
        } else {
            scrollNextButton.setVisibility(View.GONE);
        }
        if (mngr.findFirstCompletelyVisibleItemPosition() > 0) {
            scrollPrevButton.setVisibility(View.VISIBLE);
        } else {
            scrollPrevButton.setVisibility(View.GONE);
        }
    }

    /**
     * Holder for one thumbnail. Its image field is written by bindView and read by the click
     * listener, so a tap opens the screenshot bound most recently.
     */
    protected class ImagesViewHolder extends RecyclerView.ViewHolder {
        private Screenshot image;

        public ImagesViewHolder(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tracking is skipped when the Application is another class, but the viewer
                    // still opens.
                    if (itemView.getContext().getApplicationContext() instanceof LightshotApplication) {
                        Tracker tracker = ((LightshotApplication) itemView.getContext().getApplicationContext()).getDefaultTracker();
                        tracker.send(new HitBuilders.EventBuilder().setAction("opening_screenshot_from_recent_list").build());
                    }
                    ScreenshotViewerActivity.openImageViewer(v.getContext(), image);
                }
            });
        }

        public void bindView(RecentlyViewedTable image) {
            this.image = image.getImage();
            // The row's root view is cast to ImageView, so the view_recently_image layout's root
            // must be an ImageView. The logo is shown both while loading and when the load fails.
            Glide.with(itemView.getContext())
                    .load(this.image.getImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.logo)
                    .error(R.drawable.logo)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // Failures are only logged. Returning false lets Glide still apply the
                            // error drawable.
                            Crashlytics.logException(e);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Returning false lets Glide put the loaded image into the view as
                            // usual.
                            return false;
                        }
                    })
                    .into((ImageView) itemView);
        }
    }

    /**
     * Reads the outer holder's item on every call, so the count and bindings always reflect the
     * most recently bound row.
     */
    protected class ImagesAdapter extends RecyclerView.Adapter<ImagesViewHolder> {
        @Override
        public ImagesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ImagesViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_recently_image, parent, false));
        }

        @Override
        public void onBindViewHolder(ImagesViewHolder holder, int position) {
            holder.bindView(item.images.get(position));
        }

        @Override
        public int getItemCount() {
            return item.images.size();
        }
    }
}
