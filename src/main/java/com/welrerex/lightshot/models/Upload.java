/*
 * Defines the ORMLite-persisted upload record with a generated id and a status. The image Uri
 * itself is never stored; only its string form is saved, as a unique column, and getImage rebuilds
 * the Uri from that string.
 */
package com.welrerex.lightshot.models;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import lombok.Data;

@DatabaseTable
@Data
public class Upload {
    public enum UploadStatus {
        finished,uploading,failed
    }

    /**
     * This field has no DatabaseField annotation, so rows loaded from the database leave it null
     * until getImage runs.
     */
    private Uri image;

    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(unique = true)
    private String imageStr;

    @DatabaseField
    private boolean uploaded;

    @DatabaseField
    private Date uploadDate;

    @DatabaseField
    private String shareUrl;

    @DatabaseField
    private String mimeType;

    @DatabaseField
    private int width;

    @DatabaseField
    private int height;

    @DatabaseField
    private UploadStatus status;

    /**
     * ORMLite needs a no-argument constructor to build rows it reads.
     */
    public Upload(){};

    public Upload(Uri image) {
        setImage(image);
        this.uploadDate = new Date();
    }

    // The Uri is not persisted; rebuild it lazily from the stored string
    public Uri getImage() {
        // The result is parsed once and then cached in the field.
        if (image == null && imageStr != null) {
            image = Uri.parse(imageStr);
        }
        return image;
    }

    /**
     * A null argument throws NullPointerException at toString, and the field and string are always
     * set together.
     */
    public void setImage(Uri image) {
        this.imageStr = image.toString();
        this.image = image;
    }
}
