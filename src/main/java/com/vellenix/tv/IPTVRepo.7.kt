package com.vellenix.tv

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Reads and writes the app's local catalog, ordering, cache and favorites data through dbHelper.
 * Search methods use LIKE with the trimmed query wrapped in %, so an empty query matches every row
 * up to the limit.
 */
class IPTVRepo(
    private val appCtx: Context,
    private val dbHelper: IPTVDb
) {

    fun saveKidsHomeCache(json: String) {
        try {
            ensureKidsCacheTable()
            val values = ContentValues().apply {
                put("cache_key", "kids_home")
                put("cache_json", json)
                put("updated_at", System.currentTimeMillis())
            }
            // The row always uses the fixed key kids_home, so REPLACE overwrites the earlier cache
            // when cache_key is unique. Any failure is swallowed, so the caller never sees it.
            dbHelper.writableDatabase.insertWithOnConflict("kids_home_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (_: Exception) {
        }
    }

    fun saveJogosHoje(json: String) {
        // Uses the UTC day so the stored date doesn't follow the device zone. For example, 23:30
        // at UTC-3 is stored as the next day.
        val utc = TimeZone.getTimeZone("UTC")
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fmt.timeZone = utc
        val day = fmt.format(Date())

        val db = dbHelper.writableDatabase
        // Clears the table so it holds only the row inserted below.
        db.execSQL("DELETE FROM jogos_cache")

        val cv = ContentValues().apply {
            put("data", day)
            put("json", json)
            put("atualizado_em", System.currentTimeMillis())
        }
        db.insert("jogos_cache", null, cv)
    }

    // -------- CATEGORIAS INTERNAS --------
    fun saveLiveCategoriesOrder(lista: List<String>) {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM live_categories_order")
            val stmt = db.compileStatement(
                "INSERT INTO live_categories_order(name, order_index) VALUES(?,?)"
            )
            // Each name is stored with its 0-based list position. The bindings are cleared so no
            // value from the last row is carried over.
            lista.forEachIndexed { i, nome ->
                stmt.clearBindings()
                stmt.bindString(1, nome)
                stmt.bindLong(2, i.toLong())
                stmt.executeInsert()
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            // Runs after endTransaction, so the commit or rollback is finished before this handle
            // is closed.
            db.close()
        }
    }

    fun saveMovieCategoriesOrder(lista: List<String>) {
        val db = dbHelper.writableDatabase
        db.execSQL(
            """
        CREATE TABLE IF NOT EXISTS movie_categories_order (
            nome TEXT PRIMARY KEY,
            posicao INTEGER
        )
        """.trimIndent()
        )
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM movie_categories_order")
            // Positions start at 0 in list order. A repeated name breaks the nome PRIMARY KEY,
            // execSQL throws, and endTransaction rolls back the DELETE too, so the old order
            // survives.
            lista.forEachIndexed { index, nome ->
                db.execSQL(
                    "INSERT INTO movie_categories_order(nome,posicao) VALUES(?,?)",
                    arrayOf(nome, index)
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun saveMoviePoster(title: String, poster: String) {
        val db = dbHelper.writableDatabase
        val cv = ContentValues().apply {
            put("poster", poster)
        }
        // Updates every row whose name matches exactly. If no row matches, nothing changes and no
        // row is inserted.
        db.update("movies", cv, "name=?", arrayOf(title))
    }

    fun saveSeriesCategoriesOrder(lista: List<String>) {
        val db = dbHelper.writableDatabase
        db.execSQL(
            """
        CREATE TABLE IF NOT EXISTS series_categories_order (
            nome TEXT PRIMARY KEY,
            posicao INTEGER
        )
        """.trimIndent()
        )
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM series_categories_order")
            lista.forEachIndexed { index, nome ->
                db.execSQL(
                    "INSERT INTO series_categories_order(nome,posicao) VALUES(?,?)",
                    arrayOf(nome, index)
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun saveSeriesInfoCache(seriesId: String, json: String) {
        try {
            // One entry per seriesId, with a later call overwriting the earlier one. apply()
            // writes in the background and errors are ignored.
            appCtx.getSharedPreferences("series_info_cache", Context.MODE_PRIVATE)
                .edit()
                .putString(seriesId, json)
                .apply()
        } catch (_: Exception) {
        }
    }

    fun saveSeriesPoster(serie: String, poster: String) {
        val db = dbHelper.writableDatabase
        val cv = ContentValues().apply {
            put("poster", poster)
        }
        // Matches serie exactly and changes nothing when no row has that serie.
        db.update("series", cv, "serie=?", arrayOf(serie))
    }

    fun searchEPG(query: String): List<EPGItem> {
        val q = query.trim()
        // Any % or _ typed in the query also acts as a LIKE wildcard. Results are sorted by
        // start_time and capped at 500.
        val args = arrayOf("%${q}%")
        val out = mutableListOf<EPGItem>()
        dbHelper.readableDatabase.rawQuery(
            "SELECT title, start_time, end_time, description FROM epg WHERE title LIKE ? COLLATE NOCASE ORDER BY start_time ASC LIMIT 500",
            args
        ).use { c ->
            while (c.moveToNext()) {
                out.add(
                    EPGItem(
                        title = c.getString(0) ?: "",
                        start = c.getLong(1),
                        end = c.getLong(2),
                        description = c.getString(3) ?: ""
                    )
                )
            }
        }
        return out
    }


    fun searchKidsMoviesPaged(query: String, offset: Int, limit: Int): List<MovieItem> {
        ensureKidsIndexes()
        val hide = listKidsMovieCategories()
        // With no kids categories nothing can match, so the query is skipped.
        if (hide.isEmpty()) return emptyList()
        val qq = "%${query.trim()}%"
        val placeholders = hide.joinToString(",") { "?" }
        // Argument order must follow the placeholders: every category for IN, then the pattern,
        // then LIMIT and OFFSET.
        val args = java.util.ArrayList<String>(hide.size + 3)
        args.addAll(hide)
        args.add(qq)
        args.add(limit.toString())
        args.add(offset.toString())
        // A negative limit makes this constructor throw before any query runs.
        val out = java.util.ArrayList<MovieItem>(limit)
        // GROUP BY name COLLATE NOCASE merges names that differ only in case. Each MAX is taken
        // per column, so logo, url and movie_id may come from different rows, and category comes
        // from one row of the group.
        dbHelper.readableDatabase.rawQuery(
            """
        SELECT
            name,
            MAX(logo) as logo,
            MAX(url) as url,
            category,
            MAX(movie_id) as movie_id
        FROM movies
        WHERE category IN ($placeholders)
          AND name LIKE ? COLLATE NOCASE
          AND name<>'' AND url<>''
        GROUP BY name COLLATE NOCASE
        ORDER BY name COLLATE NOCASE
        LIMIT ? OFFSET ?
        """.trimIndent(),
            args.toTypedArray()
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url = c.getString(2) ?: ""
                // The SQL drops NULL and empty values but not whitespace-only ones. Skipping them
                // here means a page can hold fewer than limit items.
                if (name.isBlank() || url.isBlank()) continue
                out.add(
                    MovieItem(
                        name = name,
                        logo = c.getString(1) ?: "",
                        url = url,
                        category = c.getString(3) ?: "",
                        movieId = c.getString(4) ?: ""
                    )
                )
            }
        }
        return out
    }

    fun searchKidsSeriesPaged(query: String, offset: Int, limit: Int): List<SeriesItem> {
        ensureKidsIndexes()
        val hide = listKidsSeriesCategories()
        if (hide.isEmpty()) return emptyList()
        val qq = "%${query.trim()}%"
        val placeholders = hide.joinToString(",") { "?" }
        val args = java.util.ArrayList<String>(hide.size + 3)
        args.addAll(hide)
        args.add(qq)
        args.add(limit.toString())
        args.add(offset.toString())
        val out = java.util.ArrayList<SeriesItem>(limit)
        dbHelper.readableDatabase.rawQuery(
            """
        SELECT
            serie,
            MAX(poster) as poster,
            category,
            MAX(series_id) as series_id
        FROM series
        WHERE category IN ($placeholders)
          AND serie LIKE ? COLLATE NOCASE
          AND serie<>'' AND series_id<>''
        GROUP BY serie COLLATE NOCASE
        ORDER BY serie COLLATE NOCASE
        LIMIT ? OFFSET ?
        """.trimIndent(),
            args.toTypedArray()
        ).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                val sid = c.getString(3) ?: ""
                // A page can come back short when a grouped serie or series_id is only whitespace.
                if (serie.isBlank() || sid.isBlank()) continue
                out.add(
                    SeriesItem(
                        serie = serie,
                        poster = c.getString(1) ?: "",
                        category = c.getString(2) ?: "",
                        series_id = sid
                    )
                )
            }
        }
        return out
    }

    fun searchLive(query: String): List<LiveItem> {
        val qq = "%${query.trim()}%"
        val args = arrayOf(qq)
        val out = mutableListOf<LiveItem>()
        val seen = HashSet<String>()
        dbHelper.readableDatabase.rawQuery(
            """
        SELECT name, logo, url, epg
        FROM live
        WHERE name LIKE ? COLLATE NOCASE
        ORDER BY name COLLATE NOCASE
        LIMIT 1200
        """.trimIndent(),
            args
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url = c.getString(2) ?: ""
                if (name.isBlank() || url.isBlank()) continue
                // The first row for each normKey wins in name order. LIMIT 1200 applies before
                // this filter, so fewer than 1200 items may return.
                val nk = normKey(name)
                if (seen.contains(nk)) continue
                seen.add(nk)
                out.add(
                    LiveItem(
                        name = name,
                        logo = c.getString(1) ?: "",
                        url = url,
                        epgId = c.getString(3) ?: ""
                    )
                )
            }
        }
        return out
    }

    fun searchMovies(query: String): List<MovieItem> {
        val qq = "%${query.trim()}%"
        val args = arrayOf(qq)
        val out = mutableListOf<MovieItem>()
        val seen = HashSet<String>()
        dbHelper.readableDatabase.rawQuery(
            """
        SELECT name, logo, url, category, movie_id
        FROM movies
        WHERE name LIKE ? COLLATE NOCASE
        ORDER BY name COLLATE NOCASE
        LIMIT 1200
        """.trimIndent(),
            args
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url = c.getString(2) ?: ""
                if (name.isBlank() || url.isBlank()) continue
                val nk = normKey(name)
                if (seen.contains(nk)) continue
                seen.add(nk)
                out.add(
                    MovieItem(
                        name = name,
                        logo = c.getString(1) ?: "",
                        url = url,
                        category = c.getString(3) ?: "",
                        movieId = c.getString(4) ?: ""
                    )
                )
            }
        }
        return out
    }

    fun searchMoviesPaged(query: String, offset: Int, limit: Int): List<MovieItem> {
        ensureMovieIndexes()
        val qq = "%${query.trim()}%"
        val args = arrayOf(qq, limit.toString(), offset.toString())
        val out = java.util.ArrayList<MovieItem>(limit)
        dbHelper.readableDatabase.rawQuery(
            """
        SELECT
            name,
            MAX(logo) as logo,
            MAX(url) as url,
            category,
            MAX(movie_id) as movie_id
        FROM movies
        WHERE name LIKE ? COLLATE NOCASE
          AND name<>'' AND url<>''
        GROUP BY name COLLATE NOCASE
        ORDER BY name COLLATE NOCASE
        LIMIT ? OFFSET ?
        """.trimIndent(),
            args
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url = c.getString(2) ?: ""
                if (name.isBlank() || url.isBlank()) continue
                out.add(
                    MovieItem(
                        name = name,
                        logo = c.getString(1) ?: "",
                        url = url,
                        category = c.getString(3) ?: "",
                        movieId = c.getString(4) ?: ""
                    )
                )
            }
        }
        return out
    }

    fun searchSeries(query: String): List<SeriesItem> {
        val qq = "%${query.trim()}%"
        val args = arrayOf(qq)
        val out = mutableListOf<SeriesItem>()
        val seen = HashSet<String>()
        dbHelper.readableDatabase.rawQuery(
            """
        SELECT serie, poster, category, series_id
        FROM series
        WHERE serie LIKE ? COLLATE NOCASE
        ORDER BY serie COLLATE NOCASE
        LIMIT 1200
        """.trimIndent(),
            args
        ).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                val sid = c.getString(3) ?: ""
                if (serie.isBlank() || sid.isBlank()) continue
                val nk = normKey(serie)
                if (seen.contains(nk)) continue
                seen.add(nk)
                out.add(
                    SeriesItem(
                        serie = serie,
                        poster = c.getString(1) ?: "",
                        category = c.getString(2) ?: "",
                        series_id = sid
                    )
                )
            }
        }
        return out
    }

    fun searchSeriesPaged(query: String, offset: Int, limit: Int): List<SeriesItem> {
        ensureSeriesIndexes()
        val qq = "%${query.trim()}%"
        val args = arrayOf(qq, limit.toString(), offset.toString())
        val out = java.util.ArrayList<SeriesItem>(limit)
        dbHelper.readableDatabase.rawQuery(
            """
        SELECT
            serie,
            MAX(poster) as poster,
            category,
            MAX(series_id) as series_id
        FROM series
        WHERE serie LIKE ? COLLATE NOCASE
          AND serie<>'' AND series_id<>''
        GROUP BY serie COLLATE NOCASE
        ORDER BY serie COLLATE NOCASE
        LIMIT ? OFFSET ?
        """.trimIndent(),
            args
        ).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                val sid = c.getString(3) ?: ""
                if (serie.isBlank() || sid.isBlank()) continue
                out.add(
                    SeriesItem(
                        serie = serie,
                        poster = c.getString(1) ?: "",
                        category = c.getString(2) ?: "",
                        series_id = sid
                    )
                )
            }
        }
        return out
    }

    // Favoritos
    fun toggleFavorite(type: String, name: String, logo: String, url: String, category: String): Boolean {
        val db = dbHelper.writableDatabase
        // A favorite is identified by tipo and url only. Name, logo and category play no part in
        // matching.
        val c = db.rawQuery("SELECT id FROM favorites WHERE tipo=? AND url=? LIMIT 1", arrayOf(type, url))
        val exists = c.moveToFirst()
        // The cursor is closed before either branch, so it stays open in neither.
        c.close()
        // Returns false after removing an existing favorite and true after adding a new one.
        if (exists) {
            db.execSQL("DELETE FROM favorites WHERE tipo=? AND url=?", arrayOf(type, url))
            return false
        } else {
            db.insert("favorites", null, ContentValues().apply {
                put("tipo", type)
                put("nome", name)
                put("logo", logo)
                put("url", url)
                put("category", category)
                put("criado_em", System.currentTimeMillis())
            })
            return true
        }
    }

    fun unmarkEpisodeWatched(serie: String, season: Int, episode: Int) {
        ensureEpisodesWatchedTable()
        val serieClean = serie.trim()
        // Runs after the table check, so the table is created even for rejected input. Season and
        // episode must be at least 1, and serie is compared after trimming.
        if (serieClean.isEmpty() || season <= 0 || episode <= 0) return
        dbHelper.writableDatabase.execSQL(
            "DELETE FROM episodes_watched WHERE serie=? AND season=? AND episode=?",
            arrayOf(serieClean, season.toString(), episode.toString())
        )
    }

}
