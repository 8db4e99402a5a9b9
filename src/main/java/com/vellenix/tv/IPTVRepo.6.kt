package com.vellenix.tv

import android.content.ContentValues
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import org.json.JSONArray

// Reads and writes the local IPTV database and fetches categories from the Xtream server.
class IPTVRepo(
    private val dbHelper: IPTVDb,
    private val prefsIptv: SharedPreferences
) {

    fun listMovieCategoriesFromXtream(): List<String> {
        val cats = mutableListOf<String>()
        // Any failure (no network, non-array JSON, missing category_name) ends the loop. Whatever
        // categories were collected up to that point are still returned.
        try {
            val host = prefsIptv.getString("host","") ?: ""
            val user = prefsIptv.getString("user","") ?: ""
            val pass = prefsIptv.getString("pass","") ?: ""
            // Without a host, user and password, no request is made.
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()
            val url = URL("$host/player_api.php?username=$user&password=$pass&action=get_vod_categories")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            val text = conn.inputStream.bufferedReader().readText()
            val arr = JSONArray(text)
            for (i in 0 until arr.length()) {
                cats.add(arr.getJSONObject(i).getString("category_name"))
            }
        } catch (_: Exception) {
        }
        return cats
    }

    fun listMoviesByCategory(category: String): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<MovieItem>()
        val seen = hashSetOf<String>()

        db.rawQuery(
            "SELECT name, logo, url, category, movie_id FROM movies WHERE category=? ORDER BY name COLLATE NOCASE",
            arrayOf(category)
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val rowCategory = c.getString(3) ?: ""
                val movieId = c.getString(4) ?: ""

                // Rows without a name or URL are unplayable and skipped.
                if (name.isBlank() || url.isBlank()) continue

                // Only the first row for each normKey result is kept. Rows arrive sorted by name
                // without case.
                val key = normKey(name)
                if (seen.add(key)) out.add(MovieItem(name, logo, url, rowCategory, movieId))
            }
        }
        return out
    }

    fun listMoviesByCategoryPaged(category: String, offset: Int, limit: Int): List<MovieItem> {
        ensureMovieIndexes()
        val db = dbHelper.readableDatabase
        // A negative limit throws here, before the query runs.
        val out = ArrayList<MovieItem>(limit)

        // Grouping by name without case folds duplicates inside SQLite, so LIMIT and OFFSET count
        // distinct titles. For example, offset 40 with limit 20 gives titles 41 to 60. MAX is
        // applied to each column separately, so logo, url and movie_id may come from different
        // rows of the same title.
        db.rawQuery(
            """
SELECT
    name,
    MAX(logo) as logo,
    MAX(url) as url,
    category,
    MAX(movie_id) as movie_id
FROM movies
WHERE category=? AND name<>'' AND url<>''
GROUP BY name COLLATE NOCASE
ORDER BY name COLLATE NOCASE
LIMIT ? OFFSET ?
""".trimIndent(),
            arrayOf(category, limit.toString(), offset.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val rowCategory = c.getString(3) ?: ""
                val movieId = c.getString(4) ?: ""

                // The query already drops empty strings. This also drops names or URLs that are
                // only whitespace, so a page can hold fewer than limit items.
                if (name.isBlank() || url.isBlank()) continue
                out.add(MovieItem(name, logo, url, rowCategory, movieId))
            }
        }
        return out
    }

    /**
     * Duplicates are removed after the random LIMIT, so fewer than limit items can come back. Any
     * error, including a negative limit, gives an empty list.
     */
    fun listRandomMovies(limit: Int): List<MovieItem> = try {
        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(limit)
        val seen = hashSetOf<String>()

        db.rawQuery(
            """
SELECT name, logo, url, category, movie_id
FROM movies
ORDER BY RANDOM()
LIMIT ?
""".trimIndent(),
            arrayOf(limit.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val category = c.getString(3) ?: ""
                val movieId = c.getString(4) ?: ""

                if (name.isBlank() || url.isBlank()) continue

                val key = normKey(name)
                if (seen.add(key)) out.add(MovieItem(name, logo, url, category, movieId))
            }
        }
        out
    } catch (_: Exception) { emptyList() }

    /**
     * Duplicates are removed after the random LIMIT, so fewer than limit items can come back. Any
     * error gives an empty list.
     */
    fun listRandomSeries(limit: Int): List<SeriesItem> = try {
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(limit)
        val seen = hashSetOf<String>()

        db.rawQuery(
            """
SELECT serie, poster, category
FROM series
ORDER BY RANDOM()
LIMIT ?
""".trimIndent(),
            arrayOf(limit.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                val poster = c.getString(1) ?: ""
                val category = c.getString(2) ?: ""
                if (serie.isBlank()) continue

                val key = normKey(serie)
                if (seen.add(key)) out.add(SeriesItem(serie, poster, category))
            }
        }
        out
    } catch (_: Exception) { emptyList() }

    fun listSeasonsForSerie(serie: String): List<Int> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<Int>()

        db.rawQuery(
            "SELECT DISTINCT season FROM episodes WHERE serie=? ORDER BY season ASC",
            arrayOf(serie)
        ).use { c ->
            while (c.moveToNext()) out.add(c.getInt(0))
        }
        return out
    }

    fun listSeriesByCategory(category: String): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<SeriesItem>()
        val seen = hashSetOf<String>()

        db.rawQuery(
            "SELECT serie, poster, category, series_id FROM series WHERE category=? ORDER BY serie COLLATE NOCASE",
            arrayOf(category)
        ).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                val poster = c.getString(1) ?: ""
                val rowCategory = c.getString(2) ?: ""
                val seriesId = c.getString(3) ?: ""

                // A series with no series_id is skipped, unlike in listSeriesByStreaming, which
                // only needs the name.
                if (serie.isBlank() || seriesId.isBlank()) continue

                val key = normKey(serie)
                if (seen.add(key)) out.add(SeriesItem(serie, poster, rowCategory, seriesId))
            }
        }
        return out
    }

    fun listSeriesByCategoryPaged(category: String, offset: Int, limit: Int): List<SeriesItem> {
        ensureSeriesIndexes()
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(limit)

        // Same paging scheme as the movie query. Rows with an empty series_id are excluded before
        // grouping.
        db.rawQuery(
            """
SELECT
    serie,
    MAX(poster) as poster,
    category,
    MAX(series_id) as series_id
FROM series
WHERE category=? AND serie<>'' AND series_id<>''
GROUP BY serie COLLATE NOCASE
ORDER BY serie COLLATE NOCASE
LIMIT ? OFFSET ?
""".trimIndent(),
            arrayOf(category, limit.toString(), offset.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                val poster = c.getString(1) ?: ""
                val rowCategory = c.getString(2) ?: ""
                val seriesId = c.getString(3) ?: ""

                if (serie.isBlank() || seriesId.isBlank()) continue
                out.add(SeriesItem(serie, poster, rowCategory, seriesId))
            }
        }
        return out
    }

    fun listSeriesByStreaming(provider: String): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<SeriesItem>()
        val seen = hashSetOf<String>()

        // Case-insensitive substring match on category. For example, "net" becomes "%NET%".
        // Characters % and _ in provider act as LIKE wildcards.
        val term = "%${provider.uppercase(Locale.US)}%"
        db.rawQuery(
            "SELECT serie, category FROM series WHERE UPPER(category) LIKE ? ORDER BY serie COLLATE NOCASE",
            arrayOf(term)
        ).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                val category = c.getString(1) ?: ""
                if (serie.isBlank()) continue

                val k = normKey(serie)
                // The query reads no poster, so items from this list have an empty poster.
                if (seen.add(k)) out.add(SeriesItem(serie, "", category))
            }
        }
        return out
    }

    fun listSeriesCategories(): List<String> {
        val db = dbHelper.readableDatabase
        val cats = mutableListOf<String>()

        try {
            // The ordered table is used when it exists and has rows. If it is missing (the query
            // throws) or empty, distinct categories from series are used instead, in no set order.
            db.rawQuery("SELECT nome FROM series_categories_order ORDER BY posicao ASC", null).use { c ->
                while (c.moveToNext()) {
                    val nome = c.getString(0) ?: ""
                    if (nome.isNotEmpty()) cats.add(nome)
                }
            }
            if (cats.isNotEmpty()) return cats
        } catch (_: Exception) { }

        val all = queryList("SELECT DISTINCT category FROM series")
        return all.filter { it.isNotEmpty() }
    }

    fun listSeriesCategoriesFromXtream(): List<String> {
        val cats = mutableListOf<String>()
        try {
            val host = prefsIptv.getString("host","") ?: ""
            val user = prefsIptv.getString("user","") ?: ""
            val pass = prefsIptv.getString("pass","") ?: ""
            // Without a host, user and password, no request is made.
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()
            val url = URL("$host/player_api.php?username=$user&password=$pass&action=get_series_categories")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            val text = conn.inputStream.bufferedReader().readText()
            val arr = JSONArray(text)
            for (i in 0 until arr.length()) {
                cats.add(arr.getJSONObject(i).getString("category_name"))
            }
        } catch (_: Exception) {
        }
        return cats
    }

    fun listarAgendamentosEPG(): List<EPGAgendamento> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<EPGAgendamento>()
        // Only entries that have not yet ended and are still 'AGENDADO' are returned. epg_end is
        // compared with the current time in epoch milliseconds.
        db.rawQuery(
            """
SELECT id, canal_nome, canal_logo, canal_url, epg_title, epg_start, epg_end, status
FROM epg_agendamentos
WHERE epg_end >= ? AND status='AGENDADO'
ORDER BY epg_start ASC
""".trimIndent(),
            arrayOf(System.currentTimeMillis().toString())
        ).use { c ->
            while (c.moveToNext()) {
                out.add(EPGAgendamento(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "", c.getString(4) ?: "", c.getLong(5), c.getLong(6), c.getString(7) ?: ""))
            }
        }
        return out
    }

    fun marcarAgendamentoExecutado(id: Long) {
        dbHelper.writableDatabase.execSQL("UPDATE epg_agendamentos SET status='EXECUTADO' WHERE id=?", arrayOf(id))
    }

    fun markEpisodeWatched(serie: String, season: Int, episode: Int) {
        // The table is ensured even when the input is rejected below.
        ensureEpisodesWatchedTable()
        val safeSerie = serie.trim()
        // Season and episode numbers start at 1. A blank series name after trimming stores
        // nothing.
        if (safeSerie.isBlank() || season <= 0 || episode <= 0) return
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("serie", safeSerie)
            put("season", season)
            put("episode", episode)
            put("watched_at", System.currentTimeMillis())
        }
        db.insertWithOnConflict("episodes_watched", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun removeContinueWatching(tipo: String, url: String) {
        val db = dbHelper.writableDatabase
        db.execSQL("DELETE FROM continue_watching WHERE tipo=? AND url=?", arrayOf(tipo, url))
    }

    fun salvarAgendamentoEPG(canalNome: String, canalLogo: String, canalUrl: String, titulo: String, inicio: Long, fim: Long) {
        val db = dbHelper.writableDatabase
        // Any earlier schedule for the same channel URL and start time is deleted first, so saving
        // the same programme twice leaves one row. The new row always starts as 'AGENDADO'.
        db.execSQL("DELETE FROM epg_agendamentos WHERE canal_url=? AND epg_start=?", arrayOf<Any>(canalUrl, inicio))
        val values = ContentValues().apply {
            put("canal_nome", canalNome)
            put("canal_logo", canalLogo)
            put("canal_url", canalUrl)
            put("epg_title", titulo)
            put("epg_start", inicio)
            put("epg_end", fim)
            put("status", "AGENDADO")
            put("criado_em", System.currentTimeMillis())
        }
        db.insert("epg_agendamentos", null, values)
    }

    fun saveChannelEPG(channelName: String, epg: String) {
        // Matches the channel name exactly. If no row has that name, nothing changes.
        dbHelper.writableDatabase.execSQL("UPDATE live SET epg=? WHERE name=?", arrayOf(epg, channelName))
    }

    fun saveContinueWatching(tipo: String, nome: String, logo: String, url: String, category: String, position: Long) {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("tipo", tipo)
            put("nome", nome)
            put("logo", logo)
            put("url", url)
            put("category", category)
            put("position", position)
            put("last_watched", System.currentTimeMillis())
        }
        db.insertWithOnConflict("continue_watching", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * A blank key or empty JSON stores nothing. All errors are swallowed, so a cache write never
     * fails the caller.
     */
    fun saveEpgHttpCache(channelKey: String, channelName: String, json: String) {
        try {
            if (channelKey.isBlank() || json.isBlank()) return
            ensureEpgHttpCacheTable()
            val db = dbHelper.writableDatabase
            val values = ContentValues().apply {
                // The key and name are trimmed before storing, so lookups should pass a trimmed
                // key.
                put("channel_key", channelKey.trim())
                put("channel_name", channelName.trim())
                put("epg_json", json)
                put("updated_at", System.currentTimeMillis())
            }
            db.insertWithOnConflict("epg_http_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (_: Exception) { }
    }

}
