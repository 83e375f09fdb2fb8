/*
 * Shows one gallery row for an image upload and lets the user retry or delete it. bindView loads
 * the image with Glide, prints the upload date and sets the loader, failure block and retry button
 * by upload status. The retry click restarts the upload through ImageUploader, and the delete
 * click removes the record through the uploads DAO and then broadcasts an intent. The upload field
 * is shared state: the constructor sets it, each bindView replaces it, and both click handlers act
 * on whichever entry was bound last.
 */
package com.welrerex.lightshot.ui.views.gallery;

import android.content.Intent;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.Upload;
import com.welrerex.lightshot.models.gallery.UploadInfoGalleryItem;
import com.welrerex.lightshot.server.ImageUploader;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UploaderInfoHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.gallery_image)
    protected ImageView uploadImage;

    @BindView(R.id.upload_info_fail_block)
    protected RelativeLayout failBlock;

    @BindView(R.id.content_loader)
    protected ContentLoadingProgressBar loader;

    @BindView(R.id.upload_info_tryagain)
    protected View tryAgainButton;

    @BindView(R.id.screenshot_overlay)
    protected RelativeLayout overlayBlock;

    @BindView(R.id.gallery_date)
    protected TextView date;

    @BindView(R.id.delete_text_btn)
    protected ImageView deleteBtn;

    @BindView(R.id.delete_text)
    protected TextView deleteText;

    private UploadInfoGalleryItem upload;

    public UploaderInfoHolder(View itemView, UploadInfoGalleryItem upload) {
        super(itemView);
        this.upload = upload;
        // Binds the annotated fields and click handlers through UploaderInfoHolder_ViewBinding, so
        // every view field stays null until this call returns.
        ButterKnife.bind(this, itemView);
    }

    public void bindView(UploadInfoGalleryItem upload) {
        this.upload = upload;
        Glide.with(itemView.getContext())
                .load(upload.image.getImage())
                .into(uploadImage);

        Date uploadDate = this.upload.image.getUploadDate();

        // The pattern gives a two-digit day, the month abbreviated in the device locale and a
        // four-digit year.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        date.setText(format.format(uploadDate));
        deleteBtn.setImageBitmap(null);

        // Only the uploading and failed statuses change the controls; any other status leaves them
        // as a previous bind set them.
        if (upload.image.getStatus() == Upload.UploadStatus.uploading) {
            tryAgainButton.setEnabled(false);
            deleteBtn.setVisibility(View.VISIBLE);
            deleteText.setText(R.string.uploading);
            tryAgainButton.setVisibility(View.INVISIBLE);
            failBlock.setVisibility(View.INVISIBLE);
            // ContentLoadingProgressBar.show() can postpone display by a minimum delay, so forcing
            // VISIBLE makes the spinner appear at once; hide() plus GONE below does the same for
            // removal.
            loader.show();
            loader.setVisibility(View.VISIBLE);
        } else if (upload.image.getStatus() == Upload.UploadStatus.failed) {
            tryAgainButton.setEnabled(true);
            tryAgainButton.setVisibility(View.VISIBLE);
            failBlock.setVisibility(View.VISIBLE);
            deleteBtn.setVisibility(View.VISIBLE);
            deleteText.setText(R.string.delete);
            loader.hide();
            loader.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.upload_info_tryagain)
    protected void onUploadClick() {
        // The row takes the uploading look before the upload starts, so the retry button is
        // disabled and hidden while the upload runs.
        tryAgainButton.setEnabled(false);
        deleteBtn.setVisibility(View.VISIBLE);
        failBlock.setVisibility(View.INVISIBLE);
        tryAgainButton.setVisibility(View.INVISIBLE);
        loader.show();
        loader.setVisibility(View.VISIBLE);
        ImageUploader.uploadImage(itemView.getContext(), upload.image);
        tryAgainButton.setEnabled(false);
        deleteBtn.setVisibility(View.VISIBLE);
        deleteText.setText(R.string.uploading);
        tryAgainButton.setVisibility(View.INVISIBLE);
    }

    @OnClick({R.id.delete_text_btn, R.id.delete_text})
    protected void onDeleteClick() {
        try {
            // The "upload_end_action" broadcast is sent only after the delete succeeds; if the DAO
            // throws SQLException, nothing is broadcast and the error is only printed and reported
            // to Crashlytics.
            SqLiteHelper.getInstance(itemView.getContext()).getUploadsDao().delete(upload.image);
            itemView.getContext().sendBroadcast(new Intent("upload_end_action"));
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
