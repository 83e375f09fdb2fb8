/*
 * Gallery entry tagged with the AD type and carrying no further data.
 */
package com.welrerex.lightshot.models.gallery;

import com.welrerex.lightshot.models.BaseGalleryItem;

public class AdGalleryItem extends BaseGalleryItem {
    public AdGalleryItem() {
        super(GalleryItemType.AD);
    }
}
