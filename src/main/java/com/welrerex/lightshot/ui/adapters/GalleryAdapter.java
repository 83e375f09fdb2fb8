/*
 * Drives a RecyclerView over a list of gallery entries, turning each entry's type enum into a view
 * type and back again. getItemViewType returns the ordinal of the item's type, and
 * onCreateViewHolder indexes the enum values with that number to choose a layout and holder.
 * onBindViewHolder then checks the holder's class and casts the item at the same position to the
 * matching model. The list is held by reference, so changes its owner makes show up only after the
 * adapter is notified.
 */
package com.welrerex.lightshot.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.crashlytics.android.Crashlytics;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.models.BaseGalleryItem;
import com.welrerex.lightshot.models.gallery.GalleryItem;
import com.welrerex.lightshot.models.gallery.GalleryItemType;
import com.welrerex.lightshot.models.gallery.RecentImagesGalleryItem;
import com.welrerex.lightshot.models.gallery.UploadImageGalleryItem;
import com.welrerex.lightshot.models.gallery.UploadInfoGalleryItem;
import com.welrerex.lightshot.ui.views.gallery.AdvertiseViewHolder;
import com.welrerex.lightshot.ui.views.gallery.RecentScreenshotViewsHolder;
import com.welrerex.lightshot.ui.views.gallery.ScreenshotListItemHolder;
import com.welrerex.lightshot.ui.views.gallery.UploadScreenshotHolder;
import com.welrerex.lightshot.ui.views.gallery.UploaderInfoHolder;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list passed to the constructor; positions in every callback index into it.
     */
    private final ArrayList<BaseGalleryItem> items;

    public GalleryAdapter(ArrayList<BaseGalleryItem> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // viewType is the ordinal returned by getItemViewType, so indexing values() recovers the
        // same constant; a number outside the enum's range would throw.
        switch (GalleryItemType.values()[viewType]) {
            case RECENTLY_VIEWED:
                final View recentlyItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_recently_viewed, parent, false);

                // The recently viewed strip spans all columns of the staggered grid
                recentlyItemView.getViewTreeObserver().addOnPreDrawListener(

                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // The params are read at draw time, when the view already sits in
                                // the RecyclerView; only staggered-grid params carry a span flag,
                                // so under other layout managers the view is left as is.
                                final ViewGroup.LayoutParams lp = recentlyItemView.getLayoutParams();


                                if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                                    StaggeredGridLayoutManager.LayoutParams sglp = (StaggeredGridLayoutManager.LayoutParams) lp;
                                    sglp.setFullSpan(true);
                                    // Setting the params back requests a layout so the flag takes
                                    // effect, and invalidateSpanAssignments makes the manager
                                    // recompute the columns of the items around the now full-width
                                    // row.
                                    recentlyItemView.setLayoutParams(sglp);
                                    ((StaggeredGridLayoutManager) ((RecyclerView) parent).getLayoutManager()).invalidateSpanAssignments();
                                }
                                // The listener removes itself after its first pass, so the span is
                                // set once per created view rather than on every frame; returning
                                // true lets the current draw proceed.
                                recentlyItemView.getViewTreeObserver().removeOnPreDrawListener(this);
                                return true;
                            }
                        });

                return new RecentScreenshotViewsHolder(recentlyItemView, null);
            case UPLOAD_IMAGE:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_upload_gallery_screenshot, parent, false);
                return new UploadScreenshotHolder(view, null);
            case SCREENSHOT:
                View screenshotView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_gallery_item, parent, false);
                return new ScreenshotListItemHolder(screenshotView, null);
            case UPLOAD_STATUS:
                View uploadView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_updload_item, parent, false);
                return new UploaderInfoHolder(uploadView, null);
            case AD:
                View adView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_ad_item, parent, false);
                return new AdvertiseViewHolder(adView);
        }

        // Returned for any type constant the switch does not handle.
        return null;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every bind writes its position to the Crashlytics log, so a later crash report shows
        // which rows were bound just before it.
        Crashlytics.log("binding position " + position);
        // The holder class, not the item, picks the branch; the unchecked casts in the first two
        // branches rely on the item at this position matching the holder created for its type.
        if (holder instanceof RecentScreenshotViewsHolder) {
            ((RecentScreenshotViewsHolder) holder).bindView((RecentImagesGalleryItem) items.get(position));
        }

        if (holder instanceof UploadScreenshotHolder) {
            ((UploadScreenshotHolder) holder).bindView((UploadImageGalleryItem) items.get(position));
        }

        if (holder instanceof ScreenshotListItemHolder) {
            // A screenshot holder paired with any other kind of item is passed null instead of
            // failing the cast.
            if (items.get(position) instanceof GalleryItem) {
                ((ScreenshotListItemHolder) holder).bindView((GalleryItem) items.get(position));
            } else {
                ((ScreenshotListItemHolder) holder).bindView(null);
            }
        }

        if (holder instanceof UploaderInfoHolder) {
            BaseGalleryItem item = items.get(position);
            if (item instanceof UploadInfoGalleryItem) {
                ((UploaderInfoHolder) holder).bindView((UploadInfoGalleryItem) item);

            } else {
                // A mismatched item is reported to Crashlytics as a non-fatal exception, and the
                // holder is left showing whatever it was bound to before.
                Crashlytics.logException(new Exception("failed bind view at " + position + " item class is " + item.toString()));
            }
        }
        // Ad rows take no data from the list.
        if (holder instanceof AdvertiseViewHolder) {

            ((AdvertiseViewHolder) holder).bindView();

        }
    }



    @Override
    public int getItemViewType(int position) {
        // The ordinal of the item's type doubles as the view type, which onCreateViewHolder turns
        // back into the enum.
        return items.get(position).type.ordinal();
    }


    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
