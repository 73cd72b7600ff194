/*
 * Checks that the first open of a new MySqliteHelper database creates FileInfos, which stores and
 * returns a curversion by filepath, and an empty VersionInfo table.
 */
package com.raldenor.dhlibrary.dh.utils;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MySqliteHelperTest {

    @Test
    public void createsVersionTablesOnFirstOpen() {
        SQLiteDatabase db = new MySqliteHelper(RuntimeEnvironment.getApplication(), "hero.db")
                .getWritableDatabase();
        // The insert names filepath and curversion, so it fails if FileInfos lacks either column.
        db.execSQL("INSERT INTO FileInfos (filepath, curversion) VALUES (?, ?)", new Object[]{"a.png", 5});
        try (Cursor c = db.rawQuery("SELECT curversion FROM FileInfos WHERE filepath = ?", new String[]{"a.png"})) {
            c.moveToFirst();
            assertEquals(5, c.getInt(0));
        }
        try (Cursor c = db.rawQuery("SELECT curversion FROM VersionInfo", null)) {
            // The query would throw if VersionInfo were missing; a count of 0 shows it exists but
            // is created with no rows.
            assertEquals(0, c.getCount());
        }
    }
}
