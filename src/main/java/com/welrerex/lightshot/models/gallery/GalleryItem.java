/*
 * Gallery entry of type SCREENSHOT that starts out holding a newly constructed Screenshot
 * instance.
 */
package com.welrerex.lightshot.models.gallery;

import com.welrerex.lightshot.models.BaseGalleryItem;
import com.welrerex.lightshot.models.Screenshot;

public class GalleryItem extends BaseGalleryItem {

    public Screenshot screenshot = new Screenshot();

    public GalleryItem() {
        super(GalleryItemType.SCREENSHOT);
    }
}
