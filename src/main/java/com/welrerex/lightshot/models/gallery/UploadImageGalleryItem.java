/*
 * Gallery entry of type UPLOAD_IMAGE pointing at an image by Uri; the Uri stays null until
 * assigned.
 */
package com.welrerex.lightshot.models.gallery;

import android.net.Uri;

import com.welrerex.lightshot.models.BaseGalleryItem;

public class UploadImageGalleryItem extends BaseGalleryItem {

    public Uri imageUri;

    public UploadImageGalleryItem() {
        super(GalleryItemType.UPLOAD_IMAGE);
    }
}
