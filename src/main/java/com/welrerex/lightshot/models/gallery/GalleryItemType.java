/*
 * Kinds of gallery entry, each passed up by one gallery item subclass.
 */
package com.welrerex.lightshot.models.gallery;

public enum  GalleryItemType {
    RECENTLY_VIEWED,
    UPLOAD_IMAGE,
    SCREENSHOT,
    UPLOAD_STATUS,
    AD
}
