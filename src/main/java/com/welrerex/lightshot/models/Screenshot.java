/*
 * Defines the ORMLite-persisted screenshot record, keyed by imageId in the "id" column, with
 * Lombok supplying accessors, equals and hashCode. A single instance can be reused as a holder:
 * clear resets it, fill overwrites it from another record, and isEmpty tests whether it currently
 * refers to an image.
 */
package com.welrerex.lightshot.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import lombok.Data;

@DatabaseTable
@Data
public class Screenshot {
    @DatabaseField(columnName = "id", id = true, unique = true)
    private String imageId;

    @DatabaseField
    private String imageUrl;

    @DatabaseField
    private String thumbUrl;

    @DatabaseField
    private Date uploadDate;

    @DatabaseField
    private boolean mine;

    @DatabaseField
    private String description;

    @DatabaseField
    private boolean uploaded;

    @DatabaseField
    private boolean local;

    @DatabaseField(columnName = "share_url")
    private String shareUrl;

    @DatabaseField
    private String localFileLocation;

    public void clear() {
        imageId = null;
        imageUrl = null;
        thumbUrl = null;
        // The date is set to now rather than null, so a cleared record still carries a date.
        uploadDate = new Date();
        mine = false;
        description = null;
        uploaded = false;
        local = false;
        shareUrl = null;
        localFileLocation = null;
    }

    /**
     * Copies every persisted field; a null source falls back to clear instead of throwing.
     */
    public void fill(Screenshot screenshot) {
        if (screenshot == null) {
            clear();
        } else {
            this.imageUrl = screenshot.getImageUrl();
            this.imageId = screenshot.getImageId();
            this.thumbUrl = screenshot.getThumbUrl();
            this.uploadDate = screenshot.getUploadDate();
            this.mine = screenshot.isMine();
            this.description = screenshot.getDescription();
            this.uploaded = screenshot.isUploaded();
            this.localFileLocation = screenshot.getLocalFileLocation();
            this.local = screenshot.isLocal();
            this.shareUrl = screenshot.shareUrl;
        }
    }

    /**
     * Only the id and image URL count here, so a cleared record reports empty even though its date
     * is set.
     */
    public boolean isEmpty() {
        return imageId == null && imageUrl == null;
    }
}
