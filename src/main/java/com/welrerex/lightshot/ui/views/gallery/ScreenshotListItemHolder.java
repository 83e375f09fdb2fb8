/*
 * Displays one screenshot cell in the gallery: a thumbnail, the upload date, a loading spinner,
 * and an overlay with share and delete actions. A long press shows the overlay and tapping the
 * overlay hides it. The item field is set by the constructor and again by every bindView, and the
 * click handlers read it when they fire. bindView chooses the image source: a direct File load
 * when the image URL contains "/Lightshot", otherwise the thumbnail URL or the full image URI. The
 * spinner stays visible until Glide reports either success or failure.
 */
package com.welrerex.lightshot.ui.views.gallery;

import android.net.Uri;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.ScreenshotViewerActivity;
import com.welrerex.lightshot.models.gallery.GalleryItem;
import com.welrerex.lightshot.utils.ImageUtils;
import com.welrerex.lightshot.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScreenshotListItemHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.gallery_image)
    protected ImageView image;
    @BindView(R.id.gallery_date)
    protected TextView date;
    @BindView(R.id.content_loader)
    protected ContentLoadingProgressBar contentLoader;
    @BindView(R.id.screenshot_overlay)
    View overlay;

    /**
     * Thumbnail edge length of 90 dp converted to pixels. At density 2.0 this is 180 px, and it is
     * used for both dimensions in override so Glide decodes at thumbnail size.
     */
    private final int thumbSize;

    private GalleryItem item;

    public ScreenshotListItemHolder(View itemView, GalleryItem item) {
        super(itemView);
        this.item = item;
        ButterKnife.bind(this, itemView);
        thumbSize = (int) (90 * itemView.getContext().getResources().getDisplayMetrics().density);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field at click time, so a recycled cell opens the item it currently
                // shows rather than the one given to the constructor.
                ScreenshotViewerActivity.openImageViewer(v.getContext(), ScreenshotListItemHolder.this.item.screenshot);
            }
        });
        // Returning true consumes the long press, so the ordinary click that opens the viewer does
        // not also fire.
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showControls();
                return true;
            }
        });
    }

    private void showControls() {
        overlay.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.screenshot_overlay)
    protected void hideOverlay() {
        overlay.setVisibility(View.GONE);
    }

    @OnClick(R.id.gallery_item_btn)
    protected void onControlClick() {
        if (item != null) {
            // Uploaded screenshots are shared by their share link. Local ones are shared as a
            // content URI parsed from the image URL.
            if (item.screenshot.isUploaded()) {
                Utils.shareImageUrl(itemView.getContext(), item.screenshot.getShareUrl());
            } else {
                Utils.shareImage(itemView.getContext(), Uri.parse(item.screenshot.getImageUrl()));
            }
        }
    }

    @OnClick(R.id.delete_text_btn)
    protected void deleteClick() {
        // When no item is bound, the delete tap does nothing.
        if (item != null) {
            ImageUtils.deleteImage(overlay.getContext(), overlay, item.screenshot);
        }
    }

    public void bindView(GalleryItem item) {
        // A null item hides the cell with INVISIBLE rather than GONE, so it keeps its space in the
        // grid.
        if (item == null) {
            itemView.setVisibility(View.INVISIBLE);
            return;
        }
        itemView.setVisibility(View.VISIBLE);
        this.item = item;
        // A recycled holder may still show the overlay from its previous item, so it is reset
        // here.
        overlay.setVisibility(View.GONE);
        Object imageSource;
        // The logo is the fallback source if reading the screenshot's URLs throws. The throwable
        // is logged and binding continues.
        imageSource = R.drawable.logo;
        try {
            // The thumbnail URL is preferred. A null or empty thumbnail URL falls back to the full
            // image, parsed as a Uri.
            if (TextUtils.isEmpty(item.screenshot.getThumbUrl())) {
                imageSource = Uri.parse(item.screenshot.getImageUrl());
            } else {
                imageSource = item.screenshot.getThumbUrl();
            }
        } catch (Throwable ignore) {
            Crashlytics.logException(ignore);
        }
        // The listener hides the loader again once either branch below has loaded or failed.
        contentLoader.show();
        // show() on ContentLoadingProgressBar may postpone the spinner's appearance, so the
        // visibility is also set directly to show it at once.
        contentLoader.setVisibility(View.VISIBLE);
        RequestListener<Object, GlideDrawable> hideLoader = new RequestListener<Object, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, Object model, Target<GlideDrawable> target, boolean isFirstResource) {
                // The spinner is also hidden on failure, so a broken image does not leave it
                // running.
                contentLoader.hide();
                contentLoader.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, Object model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                contentLoader.hide();
                contentLoader.setVisibility(View.GONE);
                return false;
            }
        };
        // Screenshots saved locally are loaded straight from their file
        if (item.screenshot.getImageUrl() != null && item.screenshot.getImageUrl().contains("/Lightshot")) {
            // Local screenshots are read from the file at the path in the image URL, still scaled
            // to thumbnail size.
            Glide.with(itemView.getContext()).load(new File(item.screenshot.getImageUrl()))
                    .override(thumbSize,thumbSize)
                    .listener(hideLoader)
                    .into(image);
        } else  {
            Glide.with(itemView.getContext())
                    .load(imageSource)
                    .override(thumbSize,thumbSize)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(hideLoader)
                    .into(image);
        }
        Date uploadDate = item.screenshot.getUploadDate();
        // Formats as a two-digit day, an abbreviated month name and a four-digit year in the
        // device's locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        date.setText(sdf.format(uploadDate));
    }
}
