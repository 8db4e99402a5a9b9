package com.vellenix.tv

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import java.util.ArrayList
import java.util.LinkedHashMap
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Catalogue lookups over the local SQLite tables (live, movies, series), plus one remote lookup of
 * series ids that uses the credentials stored in the "iptv" preferences.
 */
class IPTVRepo(context: Context) {

    /**
     * Keeps the application context, so the repo can outlive the Context passed in without holding
     * on to it.
     */
    private val appCtx = context.applicationContext
    private val prefsIptv = appCtx.getSharedPreferences("iptv", Context.MODE_PRIVATE)

    private val dbHelper = IPTVDb(appCtx)
    fun getLiveChannelByName(name: String): LiveItem? {
        val term = name.trim()
        // A blank name would turn into the pattern "%%" below and match any channel, so it returns
        // null first.
        if (term.isBlank()) return null

        val db = dbHelper.readableDatabase

        // tenta match exato primeiro
        db.rawQuery(
            "SELECT name, logo, url, epg FROM live WHERE name = ? COLLATE NOCASE LIMIT 1",
            arrayOf(term)
        ).use { c ->
            if (c.moveToFirst()) {
                // An exact match, ignoring case, wins over any partial match.
                return LiveItem(
                    name = c.getString(0) ?: "",
                    logo = c.getString(1) ?: "",
                    url = c.getString(2) ?: "",
                    epg = c.getString(3) ?: ""
                )
            }
        }

        // pega o melhor match "parecido" (prioriza nome mais curto)
        db.rawQuery(
            "SELECT name, logo, url, epg FROM live WHERE name LIKE ? COLLATE NOCASE ORDER BY LENGTH(name) ASC LIMIT 1",
            arrayOf("%$term%")
        ).use { c ->
            return if (c.moveToFirst()) {
                // Among the partial matches the shortest name wins. For "Globo", "Globo SP" (8
                // chars) beats "Globo SP HD" (11 chars).
                LiveItem(
                    name = c.getString(0) ?: "",
                    logo = c.getString(1) ?: "",
                    url = c.getString(2) ?: "",
                    epg = c.getString(3) ?: ""
                )
            } else null
        }
    }

    fun getLiveChannelByNameFromApi(name: String, onDone: (LiveItem?) -> Unit) {
        // Runs the lookup on a new worker thread, and onDone is called on that same thread, not
        // the main thread. Any exception is handed to onDone as null.
        thread {
            val result = try {
                getLiveChannelByName(name)
            } catch (e: Exception) {
                null
            }
            onDone(result)
        }
    }

    // =======================================================
// FILMES (CATÁLOGO)
// =======================================================

    fun getMovieByNameLike(title: String): MovieItem? {
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT name, logo, url, category, movie_id FROM movies WHERE name LIKE ? COLLATE NOCASE LIMIT 1",
            arrayOf("%${title.trim()}%")
        ).use { c ->
            return if (c.moveToFirst()) {
                // Rows without a name or url count as no match. A blank title becomes "%%", which
                // matches the first row.
                MovieItem(
                    name = c.getString(0) ?: "",
                    logo = c.getString(1) ?: "",
                    url = c.getString(2) ?: "",
                    category = c.getString(3) ?: "",
                    id = c.getString(4) ?: ""
                ).takeIf { it.name.isNotBlank() && it.url.isNotBlank() }
            } else null
        }
    }

    fun getMovieById(movieId: String): MovieItem? {
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT name, logo, url, category, movie_id FROM movies WHERE movie_id=? LIMIT 1",
            arrayOf(movieId)
        ).use { c ->
            return if (c.moveToFirst()) {
                MovieItem(
                    name = c.getString(0) ?: "",
                    logo = c.getString(1) ?: "",
                    url = c.getString(2) ?: "",
                    category = c.getString(3) ?: "",
                    id = c.getString(4) ?: ""
                )
            } else null
        }
    }

    fun getMovieCategoryCounts(): Map<String, Int> {

        // Makes sure the indexes exist before the grouped count runs.
        ensureMovieIndexes()

        val db = dbHelper.readableDatabase
        val out = LinkedHashMap<String, Int>()

        db.rawQuery(
            """
        SELECT category, COUNT(DISTINCT name) as qtd
        FROM movies
        WHERE category<>'' AND name<>'' AND url<>''
        GROUP BY category
        ORDER BY category COLLATE NOCASE
        """.trimIndent(),
            null
        ).use { c ->

            while (c.moveToNext()) {

                val cat = c.getString(0) ?: ""
                // COUNT(DISTINCT name) counts a title once per category, even when it has several
                // rows there.
                val qtd = c.getInt(1)

                // The SQL only drops empty categories. Whitespace-only ones are dropped here.
                if (cat.isBlank()) continue

                // The LinkedHashMap keeps the SQL order, which sorts categories ignoring case.
                out[cat] = qtd   // ✅ SEM normalizar
            }
        }

        return out
    }

    fun getMoviePostersBatch(offset: Int, limit: Int): List<Pair<String, String>> {

        val db = dbHelper.readableDatabase

        // The limit must not be negative, because it also sets the list's starting capacity.
        val out = ArrayList<Pair<String, String>>(limit)

        // Sorting by name keeps the pages stable. With offset 40 and limit 20 this returns sorted
        // rows 41 to 60.
        db.rawQuery(
            """
        SELECT name, poster
        FROM movies
        WHERE poster IS NOT NULL AND poster <> ''
        ORDER BY name COLLATE NOCASE
        LIMIT ? OFFSET ?
        """.trimIndent(),
            arrayOf(limit.toString(), offset.toString())
        ).use { c ->

            while (c.moveToNext()) {

                val title = c.getString(0) ?: ""
                val poster = c.getString(1) ?: ""

                // Skipped rows are not replaced, so a page can hold fewer than limit items.
                if (title.isBlank() || poster.isBlank()) continue

                out.add(Pair(title, poster))
            }
        }

        return out
    }

    fun getMoviePoster(title: String): String {
        val db = dbHelper.readableDatabase
        val c = db.rawQuery(
            "SELECT poster FROM movies WHERE name=? LIMIT 1",
            arrayOf(title)
        )

        // Matches the exact, case-sensitive name. Returns "" when there is no row or no poster.
        val poster = c.use { if (it.moveToFirst()) it.getString(0) ?: "" else "" }
        return poster
    }

    // =======================================================
// SÉRIES (CATÁLOGO DO SQLITE)
// =======================================================

    fun getSeriesByNameLike(title: String): SeriesItem? {
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT serie, poster, category, series_id FROM series WHERE serie LIKE ? COLLATE NOCASE LIMIT 1",
            arrayOf("%${title.trim()}%")
        ).use { c ->
            return if (c.moveToFirst()) {
                SeriesItem(
                    name = c.getString(0) ?: "",
                    poster = c.getString(1) ?: "",
                    category = c.getString(2) ?: "",
                    id = c.getString(3) ?: ""
                ).takeIf { it.name.isNotBlank() && it.id.isNotBlank() }
            } else null
        }
    }

    fun getSeriesById(seriesId: String): SeriesItem? {
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT serie, poster, category, series_id FROM series WHERE series_id=? LIMIT 1",
            arrayOf(seriesId)
        ).use { c ->
            return if (c.moveToFirst()) {
                SeriesItem(
                    name = c.getString(0) ?: "",
                    poster = c.getString(1) ?: "",
                    category = c.getString(2) ?: "",
                    id = c.getString(3) ?: ""
                )
            } else null
        }
    }

    fun getSeriesCategoryCounts(): Map<String, Int> {

        ensureSeriesIndexes()

        val db = dbHelper.readableDatabase
        val out = LinkedHashMap<String, Int>()

        db.rawQuery(
            """
        SELECT category, COUNT(DISTINCT serie) as qtd
        FROM series
        WHERE category<>'' AND serie<>'' AND series_id<>''
        GROUP BY category
        ORDER BY category COLLATE NOCASE
        """.trimIndent(),
            null
        ).use { c ->

            while (c.moveToNext()) {
                val cat = c.getString(0) ?: ""
                val qtd = c.getInt(1)
                if (cat.isBlank()) continue
                out[cat] = qtd
            }
        }

        return out
    }
    fun getSeriesIdLocal(serie: String): String {
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT series_id FROM series WHERE serie=? LIMIT 1",
            arrayOf(serie)
        ).use { c ->
            if (!c.moveToFirst()) return ""
            val id = c.getString(0) ?: ""
            // Returns "" both when the row is missing and when its id is blank.
            return if (id.isBlank()) "" else id
        }
    }
    fun getSeriesIdByName(name: String): String? {

        return try {

            // 🔥 1. TENTA CACHE LOCAL (SQLite)
            dbHelper.readableDatabase.rawQuery(
                "SELECT series_id FROM series WHERE serie=? LIMIT 1",
                arrayOf(name)
            ).use { c ->
                if (c.moveToFirst()) {
                    val localId = c.getString(0) ?: ""
                    // A blank local id falls through to the remote lookup.
                    if (!localId.isBlank()) return localId
                }
            }

            val host = prefsIptv.getString("host", "") ?: ""
            val user = prefsIptv.getString("user", "") ?: ""
            val pass = prefsIptv.getString("pass", "") ?: ""

            // With any credential missing, the remote lookup is skipped.
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return null

            val url =
                "$host/player_api.php?username=$user&password=$pass&action=get_series"

            val client = OkHttpClient()
            val req = Request.Builder().url(url)

            val resp = try {
                client.newCall(req.build()).execute()
            } catch (e: Exception) {
                return null
            }

            if (!resp.isSuccessful) return null

            val json = try {
                JSONArray(resp.body?.string() ?: "[]")
            } catch (e: Exception) {
                return null
            }

            // The match ignores case and takes the first entry whose name contains the term, so an
            // empty name matches the first entry.
            val target = name.lowercase()

            // só o primeiro nome que contém o termo é considerado
            var id: String? = null

            for (i in 0 until json.length()) {

                val obj = json.getJSONObject(i)
                val serieName = obj.optString("name", "").lowercase()

                // 🔥 match parcial pelo nome
                if (serieName.contains(target)) {
                    // A missing series_id comes back as "" and is rejected below.
                    id = obj.optString("series_id", "")
                    break
                }
            }

            if (id != null && !id.isBlank()) {

                // 🔥 2. SALVA NO SQLITE
                val cv = ContentValues().apply {
                    put("series_id", id)
                }

                // Writes the id to every row with exactly this serie name. When there is no such
                // row, nothing is stored and the id is still returned.
                dbHelper.writableDatabase.update(
                    "series",
                    cv,
                    "serie=?",
                    arrayOf(name)
                )

                return id
            }

            null
        } catch (e: Exception) {
            // Any failure in the local or remote steps gives null.
            null
        }
    }

    // =======================================================
// RELACIONADOS (FILMES)
// =======================================================

    fun getRelatedMovies(
        title: String,
        limit: Int = 12
    ): List<MovieItem> {

        val relatedFromDb = getRelatedMoviesFromDb(title, limit)

        // There is no other source, so an empty result from the database stays empty.
        if (relatedFromDb.isNotEmpty()) {
            return relatedFromDb
        }

        return emptyList()
    }
    fun getSeriesInfoCache(seriesId: String): String {
        return try {
            appCtx.getSharedPreferences("series_info_cache", Context.MODE_PRIVATE)
                .getString(seriesId, "") ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun getReadableDatabase(): SQLiteDatabase {
        return dbHelper.readableDatabase
    }

    fun getSeriesInfoFromDb(serie: String): SeriesInfoFull? {

        try {

            val db = dbHelper.readableDatabase

            val cursor = db.rawQuery(
                """
            SELECT 
                serie,
                poster,
                category,
                plot,
                rating,
                backdrop
            FROM series
            WHERE serie = ?
            LIMIT 1
            """.trimIndent(),
                arrayOf(serie)
            )

            cursor.use { c ->

                if (!c.moveToFirst()) return null

                val name     = c.getString(0) ?: ""
                val poster   = c.getString(1) ?: ""
                val category = c.getString(2) ?: ""
                val plot     = c.getString(3) ?: ""

                // The rating is parsed from text. A null or non-numeric value becomes 0f.
                val rating = c.getString(4)?.toFloatOrNull() ?: 0f

                val backdrop = c.getString(5) ?: ""

                return SeriesInfoFull(
                    name = name,
                    poster = poster,
                    category = category,
                    plot = plot,
                    rating = rating,
                    backdrop = backdrop
                )
            }

        } catch (e: Exception) {
            // A query failure gives null, the same as a missing row.
            return null
        }
    }

    fun getSeriesFullInfo(serie: String): SeriesInfoFull? {
        return try {
            val db = dbHelper.readableDatabase
            val c = db.rawQuery(
                "SELECT serie, poster, category FROM series WHERE serie=? LIMIT 1",
                arrayOf(serie)
            )
            val base = c.use {
                if (!it.moveToFirst()) {
                    Triple("", "", "")
                } else {
                    val baseName = it.getString(0) ?: ""
                    val basePoster = it.getString(1) ?: ""
                    val baseCat = it.getString(2) ?: ""
                    Triple(
                        baseName, basePoster, baseCat
                    )
                }
            }
            // The database name is the key that joins this row to the cached JSON.
            val refId = base.first
            // depende do cache atual
            val prefs = prefsIptv
            // The cached JSON list is parsed on every call. Invalid JSON is caught below and gives
            // null.
            val cached = prefs.getString("cache_series_json","[]") ?: "[]"
            val arr = JSONArray(cached)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                if (!o.optString("name","").equals(refId, ignoreCase = true)) continue
                // The poster from the database wins, and the cached "cover" is used only when it
                // is blank. The backdrop is the first element of backdrop_path.
                return SeriesInfoFull(
                    name = refId,
                    poster = base.second.ifBlank { o.optString("cover","") },
                    category = base.third,
                    plot = o.optString("plot",""),
                    rating = o.optDouble("rating_5based",0.0).toFloat(),
                    backdrop = o.optJSONArray("backdrop_path")?.optString(0,"") ?: ""
                )
            }
            // With no cache entry, plot and backdrop are empty and the rating is 0f.
            SeriesInfoFull(refId, base.second, base.third,"",0f,"")
        } catch (e: Exception) {
            null
        }
    }
}
