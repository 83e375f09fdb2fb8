/*
 * Gallery entry of type UPLOAD_STATUS that carries one Upload record, which stays null until a
 * caller sets it.
 */
package com.welrerex.lightshot.models.gallery;

import com.welrerex.lightshot.models.BaseGalleryItem;
import com.welrerex.lightshot.models.Upload;

public class UploadInfoGalleryItem extends BaseGalleryItem {

    public UploadInfoGalleryItem() {
        super(GalleryItemType.UPLOAD_STATUS);
    }

    public Upload image;
}
