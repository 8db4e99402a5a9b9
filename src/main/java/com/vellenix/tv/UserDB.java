/*
 * Keeps one saved user account in a single SQLite table inside user.db. Writes through salvar
 * clear the table and insert one row in a single transaction, so reads that take the first row see
 * that account. Profile edits change only the name and whatsapp columns, and clearing empties the
 * table. An upgrade drops and recreates the table, so stored data does not survive a version bump.
 */
package com.vellenix.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class UserDB
  extends SQLiteOpenHelper
{
  public UserDB(Context context)
  {
    // Database version 1 with no cursor factory. Raising the version triggers onUpgrade, which
    // discards the saved user.
    super(context, "user.db", null, 1);
  }
  
  public final void atualizarPerfil(String nome, String whatsapp)
  {
    // The UPDATE has no WHERE clause, so it changes every row; salvar leaves exactly one. On an
    // empty table nothing changes and no error is raised.
    getWritableDatabase().execSQL("UPDATE user SET nome_cliente = ?, whatsapp = ?", new String[] { nome, whatsapp });
  }
  
  // Returns the stored user row keyed by column name, or null when no user is saved.
  public final Map<String, String> get()
  {
    SQLiteDatabase database = getReadableDatabase();
    // LIMIT 1 returns only the first row SQLite yields, so any further rows are ignored.
    Cursor cursor = database.rawQuery("SELECT * FROM user LIMIT 1", null);
    if (!cursor.moveToFirst()) {
      cursor.close();
      return null;
    }
    // Seven pairs, one per stored column except id. A NULL column comes back from getString as a
    // null value in the map.
    Pair<String, String>[] pairs = new Pair[7];
    // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks the named column.
    String mac = cursor.getString(cursor.getColumnIndexOrThrow("mac"));
    pairs[0] = new Pair<>("mac", mac);
    String dns = cursor.getString(cursor.getColumnIndexOrThrow("dns"));
    pairs[1] = new Pair<>("dns", dns);
    String value = cursor.getString(cursor.getColumnIndexOrThrow("username"));
    pairs[2] = new Pair<>("username", value);
    value = cursor.getString(cursor.getColumnIndexOrThrow("password"));
    pairs[3] = new Pair<>("password", value);
    value = cursor.getString(cursor.getColumnIndexOrThrow("vencimento"));
    pairs[4] = new Pair<>("vencimento", value);
    value = cursor.getString(cursor.getColumnIndexOrThrow("nome_cliente"));
    pairs[5] = new Pair<>("nome_cliente", value);
    value = cursor.getString(cursor.getColumnIndexOrThrow("whatsapp"));
    pairs[6] = new Pair<>("whatsapp", value);
    HashMap<String, String> map = MapsKt.hashMapOf(pairs);
    cursor.close();
    return map;
  }
  
  public final void limpar()
  {
    // After this, get returns null and temUsuario returns false until salvar runs again.
    getWritableDatabase().execSQL("DELETE FROM user");
  }
  
  @Override
  public void onCreate(SQLiteDatabase db)
  {
    // Because id is AUTOINCREMENT, SQLite never reuses an old id, so each salvar gets a new id
    // even after the delete.
    db.execSQL("CREATE TABLE IF NOT EXISTS user (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    mac TEXT,\n    dns TEXT,\n    username TEXT,\n    password TEXT,\n    vencimento TEXT,\n    nome_cliente TEXT,\n    whatsapp TEXT\n)");
  }
  
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // Dropping the table discards all saved data before onCreate rebuilds it empty.
    db.execSQL("DROP TABLE IF EXISTS user");
    onCreate(db);
  }
  
  public final void salvar(String mac, String dns, String username, String password, String vencimento, String nome, String whatsapp)
  {
    SQLiteDatabase database = getWritableDatabase();
    // The delete and the insert commit together. If the insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back, so the old row survives.
    database.beginTransaction();
    try
    {
      database.execSQL("DELETE FROM user");
      database.execSQL("INSERT INTO user \n(mac, dns, username, password, vencimento, nome_cliente, whatsapp)\nVALUES (?, ?, ?, ?, ?, ?, ?)", new String[] { mac, dns, username, password, vencimento, nome, whatsapp });
      database.setTransactionSuccessful();
      // The finally block still runs after this return, and endTransaction then commits because
      // the transaction was marked successful.
      return;
    }
    finally
    {
      database.endTransaction();
    }
  }
  
  public final boolean temUsuario()
  {
    SQLiteDatabase database = getReadableDatabase();
    // Selects a constant, so only whether a row exists matters, not its column values.
    Cursor cursor = database.rawQuery("SELECT 1 FROM user LIMIT 1", null);
    boolean found = cursor.moveToFirst();
    cursor.close();
    return found;
  }
}
