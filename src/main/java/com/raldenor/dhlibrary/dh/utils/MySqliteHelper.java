/*
 * Opens the resource database and defines its two tables. FileInfos holds one row per file path,
 * enforced by the UNIQUE constraint, together with that file's current version.
 */
package com.raldenor.dhlibrary.dh.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySqliteHelper extends SQLiteOpenHelper {

    private static MySqliteHelper s_instance;

    // 数据库版本,用于版本管理
    private static final int DB_VERSION = 12;

    public static final String CREATE_VERSIONINFO = "CREATE TABLE IF NOT EXISTS VersionInfo ("
            + "_id INTEGER PRIMARY KEY, "
            + "curversion int DEFAULT '0')";

    public static final String CREATE_FILEINFO = "CREATE TABLE IF NOT EXISTS FileInfos ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "filepath VARCHAR(1024) UNIQUE, "
            + "curversion int DEFAULT '0')";
    /**
     * @param context Context
     * @param dbName String
     */
    public MySqliteHelper(Context context, String dbName) {
        // Each construction replaces s_instance, so it always refers to the most recently built
        // helper.
        super(context, dbName, null, DB_VERSION);
        s_instance = this;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 执行SQL语句,创建表
        db.execSQL(CREATE_VERSIONINFO);
        db.execSQL(CREATE_FILEINFO);
        MyLogger.i("Create database successed");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS VersionInfo");
        db.execSQL("DROP TABLE IF EXISTS FileInfos");

        onCreate(db);
    }
}
