/*
 * Defines the SQLite cache iptv_cache.db through SQLiteOpenHelper, which compares DB_VERSION with
 * the version stored in the file on first open. A new file (stored version 0) gets onCreate, which
 * builds all thirteen tables and the three category-order unique indexes in their latest shape. An
 * older file gets onUpgrade, whose steps run top to bottom, each only when the stored version is
 * below its threshold, so a file several versions behind passes through every later step. The
 * tables cover live, movie, series and episode rows, favorites, resume positions, watched
 * episodes, EPG entries and schedules, jogos_cache JSON and category order.
 */
package com.vellenix.tv;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class IPTVDb extends SQLiteOpenHelper {

    /**
     * Raising this makes the helper call onUpgrade on existing files with the stored number as
     * oldVersion. A schema change then needs a new oldVersion < N block and the same shape in
     * onCreate, because new files never run onUpgrade.
     */
    public static final int DB_VERSION = 21;
    /**
     * Changing the file name opens a separate, empty database rather than upgrading the existing
     * one.
     */
    public static final String DB_NAME = "iptv_cache.db";
    public static final Companion Companion = new Companion();

    /**
     * The null factory selects the default cursor. The constructor does not open the file, so
     * onCreate or onUpgrade runs at the first getReadableDatabase or getWritableDatabase call.
     */
    public IPTVDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs inside the helper's transaction when the file is new. IF NOT EXISTS keeps any table
     * that is already present as it is rather than reshaping it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS live(\n"
                + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "  name TEXT,\n"
                + "  logo TEXT,\n"
                + "  url TEXT,\n"
                + "  category TEXT,\n"
                + "  epg TEXT,\n"
                + "  live_id TEXT DEFAULT ''\n"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS movies(\n"
                + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "  name TEXT,\n"
                + "  logo TEXT,\n"
                + "  url TEXT,\n"
                + "  category TEXT,\n"
                + "  movie_id TEXT DEFAULT '',\n"
                + "  poster TEXT DEFAULT ''\n"
                + ")");

        // tmdb_id defaults to 0 and the text columns added by upgrade steps default to '', so
        // inserts that omit them read back as 0 or an empty string rather than NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS series(\n"
                + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "  serie TEXT,\n"
                + "  logo TEXT,\n"
                + "  category TEXT,\n"
                + "  poster TEXT DEFAULT '',\n"
                + "  rating TEXT DEFAULT '',\n"
                + "  plot TEXT DEFAULT '',\n"
                + "  backdrop TEXT DEFAULT '',\n"
                + "  year TEXT DEFAULT '',\n"
                + "  tmdb_id INTEGER DEFAULT 0,\n"
                + "  series_id TEXT DEFAULT ''\n"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS episodes(\n"
                + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "  serie TEXT,\n"
                + "  season INTEGER,\n"
                + "  episode INTEGER,\n"
                + "  logo TEXT,\n"
                + "  url TEXT,\n"
                + "  category TEXT,\n"
                + "  title TEXT\n"
                + ")");

        // UNIQUE(serie, season, episode) allows one row per episode. A second insert of the same
        // triple fails unless the statement names a conflict action such as REPLACE. Because
        // SQLite treats NULLs as distinct, rows with a NULL in the key are not held to it.
        db.execSQL("CREATE TABLE IF NOT EXISTS episodes_watched(\n"
                + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "  serie TEXT,\n"
                + "  season INTEGER,\n"
                + "  episode INTEGER,\n"
                + "  watched INTEGER DEFAULT 1,\n"
                + "  updated_at INTEGER,\n"
                + "  watched_at INTEGER NOT NULL DEFAULT 0,\n"
                + "  UNIQUE(serie, season, episode)\n"
                + ")");

        // url NOT NULL UNIQUE makes the URL a favorite's identity, so the same URL cannot be saved
        // twice even under a different tipo or nome.
        db.execSQL("CREATE TABLE IF NOT EXISTS favorites(\n"
                + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "  tipo TEXT NOT NULL,\n"
                + "  nome TEXT NOT NULL,\n"
                + "  logo TEXT NOT NULL,\n"
                + "  url TEXT NOT NULL UNIQUE,\n"
                + "  category TEXT,\n"
                + "  criado_em INTEGER\n"
                + ")");

        // Also unique on url, so each URL keeps a single row whose position stays 0 until a value
        // is written.
        db.execSQL("CREATE TABLE IF NOT EXISTS continue_watching(\n"
                + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "  tipo TEXT NOT NULL,\n"
                + "  nome TEXT NOT NULL,\n"
                + "  logo TEXT NOT NULL,\n"
                + "  url TEXT NOT NULL UNIQUE,\n"
                + "  category TEXT,\n"
                + "  position INTEGER DEFAULT 0,\n"
                + "  last_watched INTEGER\n"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS epg(\n"
                + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "  channel_name TEXT,\n"
                + "  start_time INTEGER,\n"
                + "  end_time INTEGER,\n"
                + "  title TEXT,\n"
                + "  description TEXT,\n"
                + "  logo TEXT\n"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS jogos_cache(\n"
                + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "  data TEXT,\n"
                + "  json TEXT,\n"
                + "  atualizado_em INTEGER\n"
                + ")");

        // status is 'AGENDADO' for any insert that omits it; epg_start is required and epg_end is
        // not.
        db.execSQL("CREATE TABLE IF NOT EXISTS epg_agendamentos(\n"
                + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "  canal_nome TEXT NOT NULL,\n"
                + "  canal_logo TEXT,\n"
                + "  canal_url TEXT NOT NULL,\n"
                + "  epg_title TEXT,\n"
                + "  epg_start INTEGER NOT NULL,\n"
                + "  epg_end INTEGER,\n"
                + "  status TEXT DEFAULT 'AGENDADO',\n"
                + "  criado_em INTEGER\n"
                + ")");

        // posicao defaults to 0. nome is made unique by the indexes at the end of onCreate, not by
        // this definition.
        db.execSQL("CREATE TABLE IF NOT EXISTS live_categories_order(\n"
                + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "  nome TEXT,\n"
                + "  posicao INTEGER DEFAULT 0\n"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS movie_categories_order(\n"
                + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "  nome TEXT,\n"
                + "  posicao INTEGER DEFAULT 0\n"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS series_categories_order(\n"
                + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "  nome TEXT,\n"
                + "  posicao INTEGER DEFAULT 0\n"
                + ")");

        // A unique index refuses duplicate nome values, both when it is built over existing rows
        // and on later inserts. NULL names are not held to it.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_live_categories_order_nome\n"
                + "ON live_categories_order(nome)");

        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_movie_categories_order_nome\n"
                + "ON movie_categories_order(nome)");

        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_series_categories_order_nome\n"
                + "ON series_categories_order(nome)");
    }

    // Each step brings schemas older than its version up to date.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // SQLite has no ADD COLUMN IF NOT EXISTS, so each ALTER sits in its own try. An error,
        // such as the column already being there, is dropped and the remaining steps still run.
        if (oldVersion < 6) {
            try {
                db.execSQL("ALTER TABLE live ADD COLUMN epg TEXT");
            } catch (Exception e) {}
        }

        if (oldVersion < 7) {
            db.execSQL("CREATE TABLE IF NOT EXISTS epg(\n"
                    + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "  channel_name TEXT,\n"
                    + "  start_time INTEGER,\n"
                    + "  end_time INTEGER,\n"
                    + "  title TEXT,\n"
                    + "  description TEXT,\n"
                    + "  logo TEXT\n"
                    + ")");
        }

        // Rows in the old favorites table are discarded, whatever its shape, and the table is
        // rebuilt with the current columns and url uniqueness.
        if (oldVersion < 9) {
            try {
                db.execSQL("DROP TABLE IF EXISTS favorites");
            } catch (Exception e) {}

            db.execSQL("CREATE TABLE IF NOT EXISTS favorites(\n"
                    + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "  tipo TEXT NOT NULL,\n"
                    + "  nome TEXT NOT NULL,\n"
                    + "  logo TEXT NOT NULL,\n"
                    + "  url TEXT NOT NULL UNIQUE,\n"
                    + "  category TEXT,\n"
                    + "  criado_em INTEGER\n"
                    + ")");
        }

        if (oldVersion < 10) {
            db.execSQL("CREATE TABLE IF NOT EXISTS jogos_cache(\n"
                    + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "  data TEXT,\n"
                    + "  json TEXT,\n"
                    + "  atualizado_em INTEGER\n"
                    + ")");
        }

        // Separate try blocks let each column be added even if an earlier ALTER in this step
        // fails.
        if (oldVersion < 11) {
            try {
                db.execSQL("ALTER TABLE series ADD COLUMN poster TEXT DEFAULT ''");
            } catch (Exception e) {}
            try {
                db.execSQL("ALTER TABLE series ADD COLUMN rating TEXT DEFAULT ''");
            } catch (Exception e) {}
            try {
                db.execSQL("ALTER TABLE series ADD COLUMN tmdb_id INTEGER DEFAULT 0");
            } catch (Exception e) {}
        }

        // Same rebuild as favorites: saved resume rows are dropped and the table returns with
        // position and url uniqueness.
        if (oldVersion < 12) {
            try {
                db.execSQL("DROP TABLE IF EXISTS continue_watching");
            } catch (Exception e) {}

            db.execSQL("CREATE TABLE IF NOT EXISTS continue_watching(\n"
                    + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "  tipo TEXT NOT NULL,\n"
                    + "  nome TEXT NOT NULL,\n"
                    + "  logo TEXT NOT NULL,\n"
                    + "  url TEXT NOT NULL UNIQUE,\n"
                    + "  category TEXT,\n"
                    + "  position INTEGER DEFAULT 0,\n"
                    + "  last_watched INTEGER\n"
                    + ")");
        }

        if (oldVersion < 13) {
            db.execSQL("CREATE TABLE IF NOT EXISTS epg_agendamentos(\n"
                    + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "  canal_nome TEXT NOT NULL,\n"
                    + "  canal_logo TEXT,\n"
                    + "  canal_url TEXT NOT NULL,\n"
                    + "  epg_title TEXT,\n"
                    + "  epg_start INTEGER NOT NULL,\n"
                    + "  epg_end INTEGER,\n"
                    + "  status TEXT DEFAULT 'AGENDADO',\n"
                    + "  criado_em INTEGER\n"
                    + ")");
        }

        if (oldVersion < 14) {
            try {
                db.execSQL("ALTER TABLE series ADD COLUMN plot TEXT DEFAULT ''");
            } catch (Exception e) {}
            try {
                db.execSQL("ALTER TABLE series ADD COLUMN backdrop TEXT DEFAULT ''");
            } catch (Exception e) {}
            try {
                db.execSQL("ALTER TABLE series ADD COLUMN year TEXT DEFAULT ''");
            } catch (Exception e) {}
        }

        if (oldVersion < 15) {
            try {
                db.execSQL("ALTER TABLE series ADD COLUMN series_id TEXT DEFAULT ''");
            } catch (Exception e) {}
        }

        if (oldVersion < 16) {
            try {
                db.execSQL("ALTER TABLE movies ADD COLUMN movie_id TEXT DEFAULT ''");
            } catch (Exception e) {}
        }

        // This shape lacks watched_at and the unique key. Any file below 17 also meets the version
        // 21 step, which drops and recreates the table. For example, oldVersion 16 creates it here
        // and replaces it a few steps later in the same call.
        if (oldVersion < 17) {

            db.execSQL("CREATE TABLE IF NOT EXISTS episodes_watched(\n"
                    + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "  serie TEXT,\n"
                    + "  season INTEGER,\n"
                    + "  episode INTEGER,\n"
                    + "  watched INTEGER DEFAULT 1,\n"
                    + "  updated_at INTEGER\n"
                    + ")");
        }

        // These tables get their unique indexes only at step 20. For example, from version 17,
        // steps 18 and 19 create the three tables and step 20 indexes them.
        if (oldVersion < 18) {

            db.execSQL("CREATE TABLE IF NOT EXISTS movie_categories_order(\n"
                    + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "  nome TEXT,\n"
                    + "  posicao INTEGER DEFAULT 0\n"
                    + ")");
        }

        if (oldVersion < 19) {

            db.execSQL("CREATE TABLE IF NOT EXISTS live_categories_order(\n"
                    + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "  nome TEXT,\n"
                    + "  posicao INTEGER DEFAULT 0\n"
                    + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS series_categories_order(\n"
                    + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "  nome TEXT,\n"
                    + "  posicao INTEGER DEFAULT 0\n"
                    + ")");
        }

        // Not wrapped in try. If a table already has two rows with the same nome, the index cannot
        // be built and the exception leaves onUpgrade. The helper then rolls back its transaction
        // and keeps the old version, and the next open tries the whole upgrade again.
        if (oldVersion < 20) {

            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_live_categories_order_nome\n"
                    + "ON live_categories_order(nome)");

            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_movie_categories_order_nome\n"
                    + "ON movie_categories_order(nome)");

            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_series_categories_order_nome\n"
                    + "ON series_categories_order(nome)");
        }

        // Columns IPTVRepo reads; episodes_watched is rebuilt for watched_at and its unique key,
        // so watched marks saved before version 21 are lost on upgrade.
        if (oldVersion < 21) {
            // ALTER errors are swallowed as in the earlier steps, so a file that already carries
            // these columns passes through unchanged.
            try {
                db.execSQL("ALTER TABLE live ADD COLUMN live_id TEXT DEFAULT ''");
            } catch (Exception e) {}
            try {
                db.execSQL("ALTER TABLE movies ADD COLUMN poster TEXT DEFAULT ''");
            } catch (Exception e) {}
            try {
                db.execSQL("ALTER TABLE episodes ADD COLUMN title TEXT");
            } catch (Exception e) {}

            // DROP IF EXISTS succeeds whether or not the table is present, so the CREATE after it
            // always finds the name free and builds the new shape.
            db.execSQL("DROP TABLE IF EXISTS episodes_watched");
            db.execSQL("CREATE TABLE IF NOT EXISTS episodes_watched(\n"
                    + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "  serie TEXT,\n"
                    + "  season INTEGER,\n"
                    + "  episode INTEGER,\n"
                    + "  watched INTEGER DEFAULT 1,\n"
                    + "  updated_at INTEGER,\n"
                    + "  watched_at INTEGER NOT NULL DEFAULT 0,\n"
                    + "  UNIQUE(serie, season, episode)\n"
                    + ")");
        }
    }

    /**
     * Declares no members; the static Companion field is its only instance, made through the
     * private constructor.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
