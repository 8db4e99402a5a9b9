/*
 * Keeps a lasting map from poster names to URLs in a private SQLite database and creates the table
 * on construction if it is missing.
 */
package com.vellenix.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class PosterCache {
   private final SQLiteDatabase db;

   public PosterCache(Context context) {
      this.db = context.openOrCreateDatabase("posters.db", Context.MODE_PRIVATE, null);
      this.db.execSQL("CREATE TABLE IF NOT EXISTS posters (name TEXT PRIMARY KEY, url TEXT)");
   }

   public final String get(String name) {
      String url = null;
      // Binds the name as a parameter and returns null when no row has that name.
      Cursor cursor = this.db.rawQuery("SELECT url FROM posters WHERE name=?", new String[]{name});
      if (cursor.moveToFirst()) {
         url = cursor.getString(0);
      }
      cursor.close();
      return url;
   }

   public final void save(String name, String url) {
      // The name is the primary key, so saving a name that already exists replaces its URL.
      this.db.execSQL("INSERT OR REPLACE INTO posters VALUES(?,?)", new String[]{name, url});
   }
}
