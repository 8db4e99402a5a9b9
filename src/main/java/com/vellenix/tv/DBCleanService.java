/*
 * Wipes the app's downloaded content on the IntentService worker thread. It first marks the work
 * as in progress in the "iptv" preferences, then empties the content tables of the IPTVDb database
 * in one transaction and closes it, then deletes playlist and cache files. Last, it clears those
 * preferences and records a finished state. The final "done" state at 100 percent is written only
 * after the table and file steps have run.
 */
package com.vellenix.tv;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DBCleanService extends IntentService {
    public DBCleanService() {
        super("DBCleanService");
    }

    /**
     * Deletes the two playlist files by name. It then deletes any top-level file in the files
     * directory whose name ends with .json or .cache (case-sensitive) or contains epg or meta in
     * any case: for example epg.xml and Meta_1.dat go, while lista_x.txt stays. Subdirectories of
     * the files directory are not touched here. It ends by emptying the cache directory.
     */
    private final void limparArquivos() {
        try {
            new File(getFilesDir(), "lista.m3u").delete();
        } catch (Exception ignored) {}
        try {
            new File(getFilesDir(), "lista_tmp.m3u").delete();
        } catch (Exception ignored) {}

        File[] files = getFilesDir().listFiles();
        // listFiles returns null when the directory can't be listed, and the empty array lets the
        // loop simply do nothing.
        if (files == null) {
            files = new File[0];
        }

        for (File f : files) {
            if (f.isFile()) {
                String name = f.getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                if (!StringsKt.endsWith(name, ".json", false)) {
                    if (!StringsKt.endsWith(name, ".cache", false)) {
                        if (!StringsKt.contains(name, "epg", true)) {
                            if (!StringsKt.contains(name, "meta", true)) {
                                // Only a name that matches none of the four patterns reaches this
                                // continue and is kept.
                                continue;
                            }
                        }
                    }
                }
                try {
                    f.delete();
                } catch (Exception ignored) {}
            }
        }

        limparDir(getCacheDir());
    }

    /**
     * Recursively deletes everything inside dir, depth first, but keeps dir itself. A null,
     * missing or unlistable directory is a no-op.
     */
    private final void limparDir(File dir) {
        if (dir == null) {
            return;
        }
        if (!dir.exists()) {
            return;
        }
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                // File.delete does not remove a non-empty directory, so the recursion has to empty
                // it before the delete below.
                limparDir(f);
            }
            try {
                f.delete();
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // This first write flags a wipe as running (phase clean, 0 percent), so other screens
        // reading these keys can tell a clean has started.
        SharedPreferences prefs = getSharedPreferences("iptv", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("cache_pronto", false);
        ed.putBoolean("download_running", false);
        ed.putString("download_phase", "clean");
        ed.putInt("download_percent", 0);
        ed.apply();

        IPTVDb helper = new IPTVDb(this);
        SQLiteDatabase db = helper.getWritableDatabase();

        try {
            // The PRAGMA result cursors are closed right away
            db.rawQuery("PRAGMA journal_mode=WAL", null).close();
            db.rawQuery("PRAGMA synchronous=OFF", null).close();
            db.rawQuery("PRAGMA temp_store=MEMORY", null).close();
            db.rawQuery("PRAGMA locking_mode=EXCLUSIVE", null).close();

            // The four core tables are cleared together, so either all of them are emptied or the
            // transaction rolls back.
            db.beginTransaction();
            try {
                db.execSQL("DELETE FROM live");
                db.execSQL("DELETE FROM movies");
                db.execSQL("DELETE FROM series");
                db.execSQL("DELETE FROM episodes");
                // The epg delete has its own catch, so a failure there does not stop the
                // transaction from being marked successful.
                try {
                    db.execSQL("DELETE FROM epg");
                } catch (Exception ignored) {}
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Runs after endTransaction, outside the transaction.
            db.execSQL("PRAGMA optimize");
        } catch (Exception ignored) {
        } catch (Throwable t) {
            try {
                db.close();
            } catch (Exception ignored) {}
            throw t;
        }
        try {
            db.close();
        } catch (Exception ignored) {}

        // Runs after the database is closed, whatever happened with the table deletes.
        limparArquivos();

        SharedPreferences.Editor ed2 = prefs.edit();
        // clear removes every key in the iptv preferences, including the host, user and pass that
        // EpgUpdateService reads. Only the four status keys are then written back.
        ed2.clear();
        ed2.putBoolean("cache_pronto", false);
        ed2.putBoolean("download_running", false);
        ed2.putString("download_phase", "done");
        ed2.putInt("download_percent", 100);
        ed2.apply();
    }
}
