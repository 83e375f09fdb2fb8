/*
 * Displays the preview row for an image that can be uploaded or edited, loading the preview from
 * the item's image URI with Glide. The upload button reads the image's width, height and mime type
 * from its content URI without decoding pixels, then passes them to ImageUploader. The edit button
 * opens EditScreenshotActivity for the same URI. Both actions send an analytics event when the
 * Application is LightshotApplication. The item is set by the constructor and replaced by
 * bindView.
 */
package com.welrerex.lightshot.ui.views.gallery;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welrerex.lightshot.EditScreenshotActivity;
import com.welrerex.lightshot.LightshotApplication;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.models.gallery.UploadImageGalleryItem;
import com.welrerex.lightshot.server.ImageUploader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UploadScreenshotHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.upload_image)
    protected ImageView uploadImage;
    private UploadImageGalleryItem item;

    public UploadScreenshotHolder(View itemView, UploadImageGalleryItem item) {
        super(itemView);
        this.item = item;
        ButterKnife.bind(this, itemView);
    }

    public void bindView(UploadImageGalleryItem item) {
        this.item = item;
        Glide.with(itemView.getContext())
                .load(this.item.imageUri)
                .into(uploadImage);
    }

    @OnClick(R.id.upload)
    protected void onUploadClick() {
        // Read only the image bounds and mime type, without decoding pixels
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // These defaults are what the uploader receives if the stream cannot be opened or read.
        String mime = "image/png";
        int height = 0;
        int width = 0;
        try {
            InputStream inputStream = itemView.getContext().getContentResolver().openInputStream(item.imageUri);
            // With inJustDecodeBounds set, decodeStream fills in only the out fields of options,
            // and those fields are copied below.
            BitmapFactory.decodeStream(inputStream, null, options);
            width = options.outWidth;
            height = options.outHeight;
            mime = options.outMimeType;
            inputStream.close();
        } catch (FileNotFoundException e) {
            // Errors are logged and the upload still goes ahead with the values gathered so far.
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        if (itemView.getContext().getApplicationContext() instanceof LightshotApplication) {
            Tracker tracker = ((LightshotApplication) itemView.getContext().getApplicationContext()).getDefaultTracker();
            tracker.send(new HitBuilders.EventBuilder().setAction("upload_latest_screenshot").build());
        }
        // The application context is passed so the upload is not tied to the row's view.
        ImageUploader.transferImage(itemView.getContext().getApplicationContext(), item.imageUri, mime, width, height, null);
    }

    @OnClick(R.id.edit)
    protected void onEditClick() {
        if (itemView.getContext().getApplicationContext() instanceof LightshotApplication) {
            Tracker tracker = ((LightshotApplication) itemView.getContext().getApplicationContext()).getDefaultTracker();
            tracker.send(new HitBuilders.EventBuilder().setAction("edit_latest_screenshot").build());
        }
        // Editing starts from the same URI that is shown in the preview.
        uploadImage.getContext().startActivity(EditScreenshotActivity.getCallingIntent(uploadImage.getContext(), item.imageUri));
    }
}
