/*
 * Gallery entry base that carries only its GalleryItemType, set at construction.
 */
package com.welrerex.lightshot.models;

import com.welrerex.lightshot.models.gallery.GalleryItemType;

public class BaseGalleryItem {

    public GalleryItemType type;

    public BaseGalleryItem(GalleryItemType type) {

        this.type = type;
    }
}
