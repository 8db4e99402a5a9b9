package com.vellenix.tv;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class ClearAndCacheService extends IntentService {

    public ClearAndCacheService() {
        super("ClearAndCacheService");
    }

    /**
     * Runs on the IntentService worker thread, keeping database work off the main thread. The
     * intent's content is not read.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        Context app = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(app, "getApplicationContext(...)");
        limparBanco(app);
    }

    /**
     * Empties all ten tables in one transaction, so either all are cleared or, if any DELETE
     * fails, none are. Any exception, including one from opening the database, ends the method
     * with a log line.
     */
    private final void limparBanco(Context context) {
        try {
            SQLiteDatabase db = new IPTVDb(context).getWritableDatabase();
            db.beginTransaction();
            try {
                db.execSQL("DELETE FROM live");
                db.execSQL("DELETE FROM movies");
                db.execSQL("DELETE FROM series");
                db.execSQL("DELETE FROM episodes");
                db.execSQL("DELETE FROM favorites");
                db.execSQL("DELETE FROM continue_watching");
                db.execSQL("DELETE FROM epg");
                db.execSQL("DELETE FROM jogos_cache");
                db.execSQL("DELETE FROM epg_agendamentos");
                db.execSQL("DELETE FROM episodes_watched");
                db.setTransactionSuccessful();
            } finally {
                // endTransaction comes before close, so a transaction not marked successful is
                // rolled back before the database closes.
                db.endTransaction();
                db.close();
            }
        } catch (Exception e) {
            Log.e("ClearAndCacheService", "Falha ao limpar o banco", e);
        }
    }
}
