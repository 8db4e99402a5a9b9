/*
 * Checks that a freshly created IPTVDb database stores a live row that can be read back by
 * category, and that the seven other catalogue tables exist.
 */
package com.vellenix.tv;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IPTVDbTest {

    @Test
    public void newDatabaseHoldsTheCatalogueTables() {
        IPTVDb helper = new IPTVDb(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("name", "Canal 1");
        v.put("url", "http://panel/live/1.ts");
        v.put("category", "Abertos");
        db.insert("live", null, v);
        // The category is bound as a parameter. moveToFirst is not checked, so an empty result
        // fails on getString rather than on the assertion.
        try (Cursor c = db.rawQuery("SELECT name FROM live WHERE category = ?", new String[]{"Abertos"})) {
            c.moveToFirst();
            assertEquals("Canal 1", c.getString(0));
        }
        // sqlite_master lists each table once, so the count is 7 only when every named table
        // exists.
        try (Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name IN "
                + "('movies','series','episodes','favorites','continue_watching','epg','epg_agendamentos')", null)) {
            c.moveToFirst();
            assertEquals(7, c.getInt(0));
        }
        helper.close();
    }
}
