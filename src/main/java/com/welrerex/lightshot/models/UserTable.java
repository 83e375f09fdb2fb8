package com.welrerex.lightshot.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Data;

/**
 * The signed-in user. The login token is the primary key, so a second login with the same token
 * updates its row.
 */
@Data
@DatabaseTable
public class UserTable {

    @DatabaseField(id = true)
    private String token;

    @DatabaseField
    private String name;

    @DatabaseField
    private String profileImage;
}
