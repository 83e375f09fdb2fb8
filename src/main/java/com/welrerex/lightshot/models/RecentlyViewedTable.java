/*
 * ORMLite row recording when an image id was viewed. The Screenshot row is refreshed on read and
 * created on insert if absent.
 */
package com.welrerex.lightshot.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import lombok.Data;

@Data
@DatabaseTable
public class RecentlyViewedTable {

    @DatabaseField(columnName = "id", id = true)
    private String imageId;

    @DatabaseField
    private Date viewedDate;

    @DatabaseField(foreign = true, foreignColumnName = "id", foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, foreignAutoCreate = true)
    private Screenshot image;
}
