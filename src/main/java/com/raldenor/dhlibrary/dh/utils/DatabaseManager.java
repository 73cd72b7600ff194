/*
 * Shares one SQLiteDatabase from a MySqliteHelper through a process-wide singleton with an open
 * counter. Each get call increments the counter and opens the database only on the first; each
 * closeDatabase decrements it and closes only when it reaches zero. The record methods pair one
 * get with one closeDatabase. They store a resource version in row 1 of VersionInfo and per-file
 * versions in FileInfos, keyed by filepath.
 */
package com.raldenor.dhlibrary.dh.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
    private SQLiteDatabase mDatabase;
    /**
     * Counts callers now holding mDatabase; each getWritableDatabase or getReadableDatabase call
     * must be matched by exactly one closeDatabase.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    private static DatabaseManager instance;
    private  static MySqliteHelper mDatabaseHelper;

    /**
     * Only the first call creates the instance and records the helper; later calls change nothing,
     * whatever helper they pass.
     */
    public static synchronized void initializeInstance(MySqliteHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance(MySqliteHelper helper) {
        if (instance == null) {
            initializeInstance(helper);
        }
        return instance;
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        // Only the call that moves the count from 0 to 1 opens a database, and later callers get
        // the open handle. A writable request made while a readable handle is held therefore
        // returns that same handle. Trace: get (1, opens), get (2), close (1), close (0, closes).
        if(mOpenCounter.incrementAndGet() == 1) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        if(mOpenCounter.incrementAndGet() == 1) {
            mDatabase = mDatabaseHelper.getReadableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        if(mOpenCounter.decrementAndGet() == 0) {
            mDatabase.close();
        }
    }

    // 插入或者更新记录
    public void updateOrInsert(String tableName,
                                      String relPath, ContentValues newVal) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cur = null;
        try {
            // A row with this filepath is updated in place; otherwise the values are inserted with
            // replace. Exceptions are caught and dropped, and the finally block still closes the
            // cursor and releases the open count.
            cur = db.query(tableName, new String[] {"filepath"},
                    "filepath=?", new String[] {relPath}, null, null,
                    null);
            if(cur != null && cur.moveToNext()) {
                db.update(tableName, newVal,
                        "filepath=?", new String[] {relPath});
            } else {
                db.replace(tableName, null, newVal);
            }
        } catch (Exception e) {
        } finally {
            if(cur != null) {
                cur.close();
            }
            closeDatabase();
        }
    }

    /**
     * Uses the static instance, so initializeInstance or getInstance must have run first. Stored 3
     * with local 5 gives true, and stored 5 with local 5 gives false. A missing row or a stored
     * value of 0 or less gives true, and an exception leaves the initial false.
     */
    public static boolean checkResVersion(int localResVersion) {
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cur = null;
        boolean retVal = false;
        try {
            cur = db.query("VersionInfo",
                    new String[] {"curversion"}, "_id=?", new String[] {"1"},
                    null, null, null);
            if(cur != null && cur.moveToNext()) {
                int storedResVer = cur.getInt(cur.getColumnIndex("curversion"));
                MyLogger.i("检查本地资源版本. 数据库资源版本：" + storedResVer + " 本地资源版本："
                        + localResVersion);
                if(storedResVer <= 0)
                    retVal = true;   // 数据库记录的版本号是0
                else if(storedResVer < localResVersion)
                    retVal = true;   // 进包大于数据库版本号
                else
                    retVal = false;  // 数据库版本号大于等于进包版本号
            } else {
                retVal = true;   // 数据库为空
            }
        } catch (Exception e) {
            MyLogger.i("检查本地资源版本异常，本地资源版本:" + localResVersion);
            e.printStackTrace();
        } finally {
            if(cur != null) {
                cur.close();
            }
            instance.closeDatabase();
        }
        return retVal;
    }

    public void saveResVersion(int localResVersion) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues newVal = new ContentValues();
        newVal.put("_id", 1);
        newVal.put("curversion", localResVersion);
        // Always writes row _id 1, so replace overwrites the single stored version.
        db.replace("VersionInfo", null, newVal);
        MyLogger.i("写版本号回数据库: " + localResVersion);
        closeDatabase();
    }

    public void initCurResMap(Map<String, MyResourceHelper.ResStruct> mCurVerMap) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = null;
        try {
            cur = db.query("FileInfos",
                    new String[] {"filepath", "curversion"},
                    null, null, null, null, null);
            // Each row adds a ResStruct whose last two arguments are 0 and an empty string; a
            // filepath already in the map is overwritten.
            while(cur != null && cur.moveToNext()) {
                String filePath = cur.getString(cur.getColumnIndex("filepath"));
                int curVer = cur.getInt(cur.getColumnIndex("curversion"));
                MyResourceHelper.ResStruct resStruct = new MyResourceHelper.ResStruct(filePath, curVer, 0, "");
                mCurVerMap.put(filePath, resStruct);
            }
        } catch (Exception e) {
        } finally {
            if(cur != null) {
                cur.close();
            }
            closeDatabase();
        }
    }

}
