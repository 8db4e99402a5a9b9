package com.vellenix.tv

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread

class IPTVRepo(private val dbHelper: IPTVDb) {

    fun countEpisodes(): Int = count(dbHelper.readableDatabase, "episodes").toInt()

    /**
     * Counts distinct non-empty names across all kids categories. A title listed in several of
     * them counts once. With no kids categories the result is 0 and no query runs.
     */
    fun countKidsMovies(): Int {
        ensureKidsIndexes()
        val cats = listKidsMovieCategories()
        if (cats.isEmpty()) return 0
        val placeholders = cats.joinToString(",") { "?" }
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery("""
        SELECT COUNT(DISTINCT name)
        FROM movies
        WHERE category IN ($placeholders)
          AND name<>'' AND url<>''
        """.trimIndent(), cats.toTypedArray())
        cursor.use {
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    fun countKidsSeries(): Int {
        ensureKidsIndexes()
        val cats = listKidsSeriesCategories()
        if (cats.isEmpty()) return 0
        val placeholders = cats.joinToString(",") { "?" }
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery("""
        SELECT COUNT(DISTINCT serie)
        FROM series
        WHERE category IN ($placeholders)
          AND serie<>'' AND series_id<>''
        """.trimIndent(), cats.toTypedArray())
        cursor.use {
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    fun countLive(): Int = count(dbHelper.readableDatabase, "live").toInt()

    fun countMovies(): Int = count(dbHelper.readableDatabase, "movies").toInt()

    fun countMoviesByCategory(category: String): Int {
        ensureMovieIndexes()
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery(
            "SELECT COUNT(DISTINCT name)\nFROM movies\nWHERE category=? AND name<>'' AND url<>''",
            arrayOf(category)
        )
        cursor.use {
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    /**
     * The trimmed query is wrapped in % wildcards. An empty query therefore matches every
     * non-empty name, and a % or _ typed by the user also acts as a wildcard. The category values
     * fill the IN list first and the pattern is bound last, matching the order of the ? marks.
     */
    fun countSearchKidsMovies(query: String): Int {
        ensureKidsIndexes()
        val cats = listKidsMovieCategories()
        if (cats.isEmpty()) return 0
        val placeholders = cats.joinToString(",") { "?" }
        val db = dbHelper.readableDatabase
        val args = mutableListOf<String>()
        args.addAll(cats)
        args.add("%${query.trim()}%")
        val cursor = db.rawQuery("""
        SELECT COUNT(DISTINCT name)
        FROM movies
        WHERE category IN ($placeholders)
          AND name LIKE ? COLLATE NOCASE
          AND name<>'' AND url<>''
        """.trimIndent(), args.toTypedArray())
        cursor.use {
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    /**
     * Same binding order as the movie search: category values first, then the LIKE pattern.
     */
    fun countSearchKidsSeries(query: String): Int {
        ensureKidsIndexes()
        val cats = listKidsSeriesCategories()
        if (cats.isEmpty()) return 0
        val placeholders = cats.joinToString(",") { "?" }
        val db = dbHelper.readableDatabase
        val args = mutableListOf<String>()
        args.addAll(cats)
        args.add("%${query.trim()}%")
        val cursor = db.rawQuery("""
        SELECT COUNT(DISTINCT serie)
        FROM series
        WHERE category IN ($placeholders)
          AND serie LIKE ? COLLATE NOCASE
          AND serie<>'' AND series_id<>''
        """.trimIndent(), args.toTypedArray())
        cursor.use {
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    /**
     * Counts distinct names rather than rows, so the same title stored more than once is counted
     * once.
     */
    fun countSearchMovies(query: String): Int {
        ensureMovieIndexes()
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery("""
        SELECT COUNT(DISTINCT name)
        FROM movies
        WHERE name LIKE ? COLLATE NOCASE
          AND name<>'' AND url<>''
        """.trimIndent(), arrayOf("%${query.trim()}%"))
        cursor.use {
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    fun countSearchSeries(query: String): Int {
        ensureSeriesIndexes()
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery(
            "SELECT COUNT(DISTINCT serie)\nFROM series\nWHERE serie LIKE ? COLLATE NOCASE\n  AND serie<>'' AND series_id<>''",
            arrayOf("%${query.trim()}%")
        )
        cursor.use {
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    fun countSeries(): Int = count(dbHelper.readableDatabase, "series").toInt()

    fun countSeriesByCategory(category: String): Int {
        ensureSeriesIndexes()
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery(
            "SELECT COUNT(DISTINCT serie)\nFROM series\nWHERE category=? AND serie<>'' AND series_id<>''",
            arrayOf(category)
        )
        cursor.use {
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    /**
     * Substring match with no ORDER BY, so when several channels match, which one is returned is
     * not fixed.
     */
    fun findLiveChannelByNameLike(name: String): LiveItem? {
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery(
            "SELECT name, logo, url, epg FROM live WHERE name LIKE ? COLLATE NOCASE LIMIT 1",
            arrayOf("%${name.trim()}%")
        )
        cursor.use {
            if (!it.moveToFirst()) return null
            return LiveItem(
                it.getString(0) ?: "",
                it.getString(1) ?: "",
                it.getString(2) ?: "",
                it.getString(3) ?: ""
            )
        }
    }

    /**
     * Runs the lookup on a new thread, and onDone is called on that thread. A null result means
     * either no match or a failed query; the two are not distinguished.
     */
    fun findLiveChannelByNameLikeFromApi(name: String, onDone: (LiveItem?) -> Unit) {
        thread {
            val result = try {
                findLiveChannelByNameLike(name)
            } catch (e: Exception) {
                null
            }
            onDone.invoke(result)
        }
    }

    fun getAllMovieNames(): List<String> {
        val db = dbHelper.readableDatabase
        val names = mutableListOf<String>()
        val cursor = db.rawQuery("SELECT DISTINCT name FROM movies", null)
        while (cursor.moveToNext()) names.add(cursor.getString(0))
        cursor.close()
        return names
    }

    fun getAllSeriesNames(): List<String> {
        val db = dbHelper.readableDatabase
        val names = mutableListOf<String>()
        val cursor = db.rawQuery("SELECT DISTINCT serie FROM series", null)
        while (cursor.moveToNext()) names.add(cursor.getString(0))
        cursor.close()
        return names
    }

    /**
     * The date key is the current UTC date, not the local one. Near midnight it can differ from
     * the user's calendar day, so a cache row must be stored under the UTC date to be found.
     */
    fun getCachedJogosHoje(): String? {
        val db = dbHelper.readableDatabase
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
        val cursor = db.rawQuery("SELECT json FROM jogos_cache WHERE data=? LIMIT 1", arrayOf(date))
        cursor.use {
            return if (it.moveToFirst()) it.getString(0) else null
        }
    }

    /**
     * If several rows share the name, the first one returned supplies the EPG.
     */
    fun getChannelEPG(channelName: String): String {
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT epg FROM live WHERE name=?", arrayOf(channelName)).use {
            if (it.moveToFirst()) return it.getString(0) ?: ""
        }
        return ""
    }

    /**
     * Returns the URL of the first row whose name contains "HD", "FHD" or "SD" in any case. Rows
     * have no ORDER BY, so which match wins follows the order SQLite returns them. Returns null
     * when no row qualifies.
     */
    fun getChannelUrlByNameAndQuality(name: String): String? {
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery(
            "SELECT name, url\nFROM live\nWHERE name LIKE ? COLLATE NOCASE",
            arrayOf("%${name.trim()}%")
        )
        cursor.use {
            while (it.moveToNext()) {
                val chName = it.getString(0) ?: ""
                val chUrl = it.getString(1) ?: ""
                if (chName.contains("HD", true) || chName.contains("FHD", true) || chName.contains("SD", true)) {
                    return chUrl
                }
            }
            return null
        }
    }

    /**
     * Matches the programme airing at "now": start_time <= now < end_time, so a programme ending
     * exactly now is excluded. When entries overlap, the one that started latest wins. Example: in
     * a zone at UTC-3 the offset is -10800000 ms, so "now" moves back three hours.
     */
    fun getEPGAtual(channelName: String): EPGItem? {
        // EPG times are compared in local time: shift "now" by the default zone's offset
        val currentTimeMillis = System.currentTimeMillis()
        val now = currentTimeMillis + TimeZone.getDefault().getOffset(currentTimeMillis)
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery("""
        SELECT title, start_time, end_time, description
        FROM epg
        WHERE channel_name = ?
        AND start_time <= ?
        AND end_time > ?
        ORDER BY start_time DESC
        LIMIT 1
    """.trimIndent(), arrayOf(channelName, now.toString(), now.toString()))

        cursor.use {
            if (it.moveToFirst()) {
                return EPGItem(
                    title = it.getString(0) ?: "",
                    startTime = it.getLong(1),
                    endTime = it.getLong(2),
                    description = it.getString(3) ?: ""
                )
            }
        }
        return null
    }

    /**
     * Keys are trimmed before lookup, so callers can pass padded keys. A blank key, a missing row
     * or any failure all return "", which callers see as no cache.
     */
    fun getEpgHttpCache(channelKey: String): String {
        try {
            if (channelKey.isBlank()) return ""
            ensureEpgHttpCacheTable()
            val db = dbHelper.readableDatabase
            val cursor = db.rawQuery(
                "SELECT epg_json\nFROM epg_http_cache\nWHERE channel_key=?\nLIMIT 1",
                arrayOf(channelKey.trim())
            )
            cursor.use {
                return if (it.moveToFirst()) it.getString(0) ?: "" else ""
            }
        } catch (e: Exception) {
            return ""
        }
    }

    /**
     * Returns 0L for a blank key, a missing row or any failure, so an absent entry looks as old as
     * possible.
     */
    fun getEpgHttpCacheUpdatedAt(channelKey: String): Long {
        try {
            if (channelKey.isBlank()) return 0L
            ensureEpgHttpCacheTable()
            val db = dbHelper.readableDatabase
            val cursor = db.rawQuery(
                "SELECT updated_at\nFROM epg_http_cache\nWHERE channel_key=?\nLIMIT 1",
                arrayOf(channelKey.trim())
            )
            cursor.use {
                return if (it.moveToFirst()) it.getLong(0) else 0L
            }
        } catch (e: Exception) {
            return 0L
        }
    }

    /**
     * There is a single fixed row, keyed 'kids_home'. Any failure reads as an empty cache.
     */
    fun getKidsHomeCache(): String {
        try {
            ensureKidsCacheTable()
            val db = dbHelper.readableDatabase
            val cursor = db.rawQuery("""
        SELECT cache_json
        FROM kids_home_cache
        WHERE cache_key='kids_home'
        LIMIT 1
            """.trimIndent(), null)
            cursor.use {
                return if (it.moveToFirst()) it.getString(0) ?: "" else ""
            }
        } catch (e: Exception) {
            return ""
        }
    }

    /**
     * Returns 0L when the row is missing or the read fails.
     */
    fun getKidsHomeCacheUpdatedAt(): Long {
        try {
            ensureKidsCacheTable()
            val db = dbHelper.readableDatabase
            val cursor = db.rawQuery("""
        SELECT updated_at
        FROM kids_home_cache
        WHERE cache_key='kids_home'
        LIMIT 1
            """.trimIndent(), null)
            cursor.use {
                return if (it.moveToFirst()) it.getLong(0) else 0L
            }
        } catch (e: Exception) {
            return 0L
        }
    }

    /**
     * Pages through kids movies 300 at a time. A page shorter than 300 is taken as the last one.
     * Example: 650 rows load as 300, 300 and 50, with offsets 0, 300 and 600. Every loaded movie
     * adds one to its franchise count, so duplicates count separately.
     */
    fun getKidsMovieFranchiseCounts(): Map<String, Int> {
        val counts = mutableMapOf<String, Int>()
        val all = mutableListOf<MovieItem>()
        var offset = 0
        while (true) {
            // a failing page ends the scan but keeps what was already loaded
            val page = try {
                listKidsMoviesPaged(offset, 300)
            } catch (e: Exception) {
                emptyList()
            }
            if (page.isEmpty()) break
            all.addAll(page)
            if (page.size < 300) break
            offset += page.size
        }
        for (movie in all) {
            val franchise = extractKidsFranchise(movie.nome ?: "")
            counts[franchise] = (counts[franchise] ?: 0) + 1
        }
        return counts
    }

    /**
     * Same paging as the movie counts: pages of 300, stopping on an empty page, a short page or a
     * failure.
     */
    fun getKidsSeriesFranchiseCounts(): Map<String, Int> {
        val counts = mutableMapOf<String, Int>()
        val all = mutableListOf<SeriesItem>()
        var offset = 0
        while (true) {
            // a failing page ends the scan but keeps what was already loaded
            val page = try {
                listKidsSeriesPaged(offset, 300)
            } catch (e: Exception) {
                emptyList()
            }
            if (page.isEmpty()) break
            all.addAll(page)
            if (page.size < 300) break
            offset += page.size
        }
        for (series in all) {
            val franchise = extractKidsFranchise(series.nome ?: "")
            counts[franchise] = (counts[franchise] ?: 0) + 1
        }
        return counts
    }

    /**
     * A row with a blank name or URL is treated as not found.
     */
    fun getLiveChannelById(liveId: String): LiveItem? {
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery(
            "SELECT name, logo, url, epg, category FROM live WHERE live_id=? LIMIT 1",
            arrayOf(liveId)
        )
        cursor.use {
            if (!it.moveToFirst()) return null
            val name = it.getString(0) ?: ""
            val logo = it.getString(1) ?: ""
            val url = it.getString(2) ?: ""
            val epg = it.getString(3) ?: ""
            val category = it.getString(4) ?: ""
            if (name.isBlank() || url.isBlank()) return null
            return LiveItem(name, logo, url, epg, category)
        }
    }

}
