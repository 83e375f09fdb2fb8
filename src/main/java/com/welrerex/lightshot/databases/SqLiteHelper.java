/*
 * Opens the app's SQLite database through OrmLite and hands out one DAO each for screenshots,
 * users, recently viewed entries and uploads. The DAOs are fetched once, in the constructor.
 * getInstance shares one lazily built helper. On a fresh install onCreate builds every table
 * through clearDatabase, and on a version change onUpgrade runs the migration steps from the old
 * version onward. clearDatabase also removes the stored "user_server_token" preference, so wiping
 * the tables signs out the saved server token as well.
 */
package com.welrerex.lightshot.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.welrerex.lightshot.models.RecentlyViewedTable;
import com.welrerex.lightshot.models.Screenshot;
import com.welrerex.lightshot.models.Upload;
import com.welrerex.lightshot.models.UserTable;

import java.sql.SQLException;
import java.util.Locale;

public class SqLiteHelper extends OrmLiteSqliteOpenHelper {

    private static final String DB_NAME = "lightshot_app_db";

    // Increase database version number if you change database structure
    private static final int     DB_VERSION = 8;

    /**
     * Each DAO is filled in the constructor. If a getDao call throws, that DAO and every DAO after
     * it stay null, and their getters then return null.
     */
    private Dao<Screenshot, String>        screenshotsDao;
    private Dao<UserTable, String>         usersDao;
    private Dao<RecentlyViewedTable, String> recentlyViewedDao;
    private Dao<Upload, Long>              uploadsDao;
    private static SqLiteHelper  instance;

    /**
     * Kept only so clearDatabase can reach the default shared preferences. clearDatabase skips
     * that step when the context is null.
     */
    private Context context;

    /**
     * Opens DB_NAME at DB_VERSION with the default cursor factory. SQLExceptions are logged and
     * reported to Crashlytics rather than thrown.
     */
    public SqLiteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

        try {
            this.context = context;
            screenshotsDao = getDao(Screenshot.class);
            usersDao = getDao(UserTable.class);
            recentlyViewedDao = getDao(RecentlyViewedTable.class);
            uploadsDao = getDao(Upload.class);
        }
        catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * The first caller's context is kept for the life of the shared instance, and contexts passed
     * on later calls are ignored.
     */
    public static SqLiteHelper getInstance(Context context) {

        if (instance == null) {

            instance = new SqLiteHelper(context);
        }

        return instance;
    }

    /**
     * A new database gets all four tables from the current model classes, and any saved token is
     * removed.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

            clearDatabase();
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        // No case ends in break, so every step from oldVersion onward runs in order. From version
        // 3, for example: Upload is created, then dropped and recreated, then screenshot is
        // dropped and recreated, and the 6 and 7 steps are skipped by their guards.
        switch (oldVersion) {

            case 1:
                database.execSQL("ALTER TABLE screenshot ADD COLUMN description TEXT DEFAULT ''");
            case 2:
                database.execSQL("ALTER TABLE screenshot ADD COLUMN uploaded INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE screenshot ADD COLUMN share_url TEXT DEFAULT ''");
            case 3:
                // Each ORM step catches its own SQLException, so a failure is reported and the
                // following steps still run.
                try {
                    TableUtils.createTable(connectionSource, Upload.class);
                }
                catch (SQLException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            case 4:
                try {
                    TableUtils.dropTable(connectionSource, Upload.class, true);
                    TableUtils.createTable(connectionSource, Upload.class);
                }
                catch (SQLException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            case 5:
                try {
                    // Dropping and recreating screenshot discards its rows but gives it every
                    // column the current Screenshot model defines.
                    TableUtils.dropTable(connectionSource, Screenshot.class, true);
                    TableUtils.createTable(connectionSource, Screenshot.class);
                } catch (SQLException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            case 6:
                // Starting versions below 6 already got these columns from the table recreated in
                // case 5, so only databases at version 6 or 7 alter the table here.
                if (oldVersion >= 6) {
                    database.execSQL("ALTER TABLE screenshot ADD COLUMN localFileLocation TEXT DEFAULT ''");
                }
            case 7:
                if (oldVersion >= 6) {
                    database.execSQL("ALTER TABLE screenshot ADD COLUMN local INTEGER DEFAULT 0");
                }
        }
    }

    /**
     * Runs before onCreate and onUpgrade, so every connection uses an English locale.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setLocale(Locale.ENGLISH);
    }

    public Dao<Screenshot, String> getScreenshotsDao() {

        return screenshotsDao;
    }

    public Dao<UserTable, String> getUsersDao() {

        return usersDao;
    }

    public Dao<RecentlyViewedTable, String> getRecentlyViewedDao() {

        return recentlyViewedDao;
    }

    public Dao<Upload, Long> getUploadsDao() {

        return uploadsDao;
    }

    /**
     * Drops all four tables, ignoring ones that do not exist, and then creates them. If one create
     * throws, the creates after it are skipped and the error is logged. The log tag reads
     * "onCreate" whichever caller ran it.
     */
    public void clearDatabase() {

        try {
            if (context != null) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().remove("user_server_token").apply();
            }

            Log.i(SqLiteHelper.class.getName(), "onCreate");

            TableUtils.dropTable(connectionSource, UserTable.class, true);
            TableUtils.dropTable(connectionSource, Screenshot.class, true);
            TableUtils.dropTable(connectionSource, RecentlyViewedTable.class, true);
            TableUtils.dropTable(connectionSource, Upload.class, true);

            TableUtils.createTable(connectionSource, UserTable.class);
            TableUtils.createTable(connectionSource, Screenshot.class);
            TableUtils.createTable(connectionSource, RecentlyViewedTable.class);
            TableUtils.createTable(connectionSource, Upload.class);
        }
        catch (SQLException e) {
            Log.e(SqLiteHelper.class.getName(), "Can't create database", e);
            Crashlytics.logException(e);
        }
    }
}
