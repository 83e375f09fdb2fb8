/*
 * Gallery entry of type RECENTLY_VIEWED grouping recently viewed image records; the public list
 * starts empty and callers fill it.
 */
package com.welrerex.lightshot.models.gallery;

import com.welrerex.lightshot.models.BaseGalleryItem;
import com.welrerex.lightshot.models.RecentlyViewedTable;

import java.util.ArrayList;
import java.util.List;

public class RecentImagesGalleryItem extends BaseGalleryItem {

    public List<RecentlyViewedTable> images = new ArrayList<>();

    public RecentImagesGalleryItem() {
        super(GalleryItemType.RECENTLY_VIEWED);
    }
}
