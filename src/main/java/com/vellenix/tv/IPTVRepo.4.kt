package com.vellenix.tv

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.HashSet
import java.util.Locale

class IPTVRepo(c: Context) {

    private val dbHelper = IPTVDb(c)

    @SuppressLint("Recycle")
    fun getSeriesPoster(serie: String): String {
        val db = dbHelper.readableDatabase
        // Returns an empty string when no row exists or when poster is NULL.
        return db.rawQuery("SELECT poster FROM series WHERE serie=? LIMIT 1", arrayOf(serie)).use { c ->
            if (c.moveToFirst()) c.getString(0) ?: "" else ""
        }
    }

    // ============================================================
    // ✅ Poster da série
    // ============================================================
    @SuppressLint("Recycle")
    fun getSeriesPosterByName(serie: String): String {
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT poster FROM series WHERE serie=? LIMIT 1", arrayOf(serie)).use { c ->
            return if (c.moveToFirst()) c.getString(0) ?: "" else ""
        }
    }

    // ============================================================
    // ✅ Expor DB
    // ============================================================
    @SuppressLint("Recycle")
    fun getWritableDatabase(): SQLiteDatabase {
        return dbHelper.writableDatabase
    }

    fun hasAnyData(): Boolean {
        val db = dbHelper.readableDatabase
        // Short-circuits at the first non-empty table, in the order listed.
        return count(db, "live") > 0 || count(db, "movies") > 0 || count(db, "series") > 0 || count(db, "episodes") > 0 || count(db, "epg") > 0
    }

    fun insertEPGData(channelName: String, start: Long, end: Long, title: String, description: String) {
        val db = dbHelper.writableDatabase
        val cv = ContentValues().apply {
            put("channel_name", channelName)
            put("start_time", start)
            put("end_time", end)
            put("title", title)
            put("description", description)
        }
        // Every call adds a new row, even for a repeated channel and time. The result of insert is
        // not checked.
        db.insert("epg", null, cv)
    }

    // Verifica se o cache HTTP do EPG está vigente (< hours)
    fun isEpgHttpCacheFresh(channelKey: String, hours: Int): Boolean {
        return try {
            val ts = getEpgHttpCacheUpdatedAt(channelKey)
            // A timestamp of zero or less means nothing is stored, so the cache counts as stale.
            if (ts <= 0L) return false
            val now = System.currentTimeMillis()
            (now - ts) < (hours.toLong() * 3600_000L)
        } catch (_: Exception) {
            false
        }
    }

    fun isEpisodeWatched(serie: String, temporada: Int, episodio: Int): Boolean {
        // The table is ensured first, so the query below never hits a missing table.
        ensureEpisodesWatchedTable()
        // Names are trimmed before lookup, so rows must be stored with trimmed names to match.
        val serieTrim = serie.trim()
        // A blank name or a season or episode below 1 returns false without a query.
        if (serieTrim.isBlank() || temporada <= 0 || episodio <= 0) return false
        val db = dbHelper.readableDatabase
        db.rawQuery(
            """
            SELECT 1
            FROM episodes_watched
            WHERE serie=? AND season=? AND episode=?
            LIMIT 1
            """.trimIndent(),
            arrayOf(serieTrim, temporada.toString(), episodio.toString())
        ).use { c ->
            return c.moveToFirst()
        }
    }

    @SuppressLint("Recycle")
    fun isFavorite(type: String, url: String): Boolean {
        val db = dbHelper.readableDatabase
        return db.rawQuery("SELECT 1 FROM favorites WHERE tipo=? AND url=? LIMIT 1", arrayOf(type, url)).use { c ->
            c.moveToFirst()
        }
    }

    @SuppressLint("Recycle")
    fun isKidsHomeCacheFresh(maxAgeHours: Int): Boolean {
        return try {
            // Same rule as the EPG cache check: maxAgeHours × 3,600,000 ms, and a missing
            // timestamp or any exception counts as stale.
            val ts = getKidsHomeCacheUpdatedAt()
            if (ts <= 0L) return false
            val now = System.currentTimeMillis()
            (now - ts) < (maxAgeHours.toLong() * 3600_000L)
        } catch (_: Exception) {
            false
        }
    }

    @SuppressLint("Recycle")
    fun limparAgendamentosVencidos() {
        val db = dbHelper.writableDatabase
        val agora = System.currentTimeMillis()
        // epg_end and now are both epoch milliseconds. A schedule ending exactly now is kept.
        db.execSQL("DELETE FROM epg_agendamentos WHERE epg_end < ?", arrayOf(agora))
    }

    fun listAllLiveChannels(): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val list = mutableListOf<LiveItem>()
        db.rawQuery("SELECT name, logo, url, epg, category FROM live ORDER BY name COLLATE NOCASE", null).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val epg = c.getString(3) ?: ""
                // Entries without a name or url cannot be shown or played, so they are skipped. No
                // dedup is applied here.
                if (name.isBlank() || url.isBlank()) continue
                val cat = c.getString(4) ?: ""
                list.add(LiveItem(name, logo, url, epg, cat))
            }
        }
        return list
    }

    fun listByStreaming(provider: String): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val list = mutableListOf<MovieItem>()
        // Locale.US keeps the uppercase mapping the same on every device locale. For example,
        // "kids" becomes "%KIDS%" and matches the category "Filmes Kids". An empty provider gives
        // "%%", which matches every non-null category. A '%' or '_' in the provider acts as a
        // wildcard.
        val pu = provider.uppercase(Locale.US)
        val like = "%$pu%"

        // Filmes e séries partilham o mesmo conjunto de nomes já vistos
        val seen = HashSet<String>()
        db.rawQuery(
            "SELECT name, logo, url, category FROM movies WHERE UPPER(category) LIKE ? ORDER BY name COLLATE NOCASE",
            arrayOf(like)
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url = c.getString(2) ?: ""
                if (name.isBlank() || url.isBlank()) continue
                val key = normKey(name)
                if (seen.contains(key)) continue
                seen.add(key)
                list.add(MovieItem(name, c.getString(1) ?: "", url, c.getString(3) ?: ""))
            }
        }

        db.rawQuery(
            "SELECT serie, category FROM series WHERE UPPER(category) LIKE ? ORDER BY serie COLLATE NOCASE",
            arrayOf(like)
        ).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                if (serie.isBlank()) continue
                val key = normKey(serie)
                if (seen.contains(key)) continue
                seen.add(key)
                list.add(MovieItem(serie, "", "", c.getString(1) ?: ""))
            }
        }
        return list
    }

    /**
     * Movies and series keep separate seen-sets here, so one title can appear as both a MovieItem
     * and a SeriesItem. The list is mixed: all movies first, then all series.
     */
    fun listByStreamingUnified(provider: String): List<Any> {
        val db = dbHelper.readableDatabase
        val list = mutableListOf<Any>()
        val pu = provider.uppercase(Locale.US)
        val like = "%$pu%"

        val seenMovies = HashSet<String>()
        db.rawQuery(
            "SELECT name, logo, url, category FROM movies WHERE UPPER(category) LIKE ? ORDER BY name COLLATE NOCASE",
            arrayOf(like)
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url = c.getString(2) ?: ""
                if (name.isBlank() || url.isBlank()) continue
                val key = normKey(name)
                if (seenMovies.contains(key)) continue
                seenMovies.add(key)
                list.add(MovieItem(name, c.getString(1) ?: "", url, c.getString(3) ?: ""))
            }
        }

        val seenSeries = HashSet<String>()
        db.rawQuery(
            "SELECT serie, category FROM series WHERE UPPER(category) LIKE ? ORDER BY serie COLLATE NOCASE",
            arrayOf(like)
        ).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                if (serie.isBlank()) continue
                val key = normKey(serie)
                if (seenSeries.contains(key)) continue
                seenSeries.add(key)
                list.add(SeriesItem(serie, "", c.getString(1) ?: ""))
            }
        }
        return list
    }

    fun listContinueWatchingLive(limit: Int): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<LiveItem>()
        val seen = HashSet<String>()
        // LIMIT applies before blank rows and duplicates are skipped, so fewer than limit items
        // can come back.
        db.rawQuery(
            """
            SELECT nome, logo, url, category
            FROM continue_watching
            WHERE tipo='live'
            ORDER BY last_watched DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                if (nome.isBlank() || url.isBlank()) continue
                // Rows are newest first, so the dedup keeps the most recent entry for each
                // normalized name.
                val key = normKey(nome)
                if (seen.contains(key)) continue
                seen.add(key)
                out += LiveItem(nome, logo, url, "", c.getString(3) ?: "")
            }
        }
        return out
    }

    fun listContinueWatchingMovies(): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<MovieItem>()
        val seen = HashSet<String>()
        db.rawQuery(
            """
            SELECT nome, logo, url, category
            FROM continue_watching
            WHERE tipo='movie'
            ORDER BY last_watched DESC
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                val url = c.getString(2) ?: ""
                if (nome.isBlank() || url.isBlank()) continue
                // Keeps the most recent entry for each normalized name, because rows are ordered
                // by last_watched DESC.
                val key = normKey(nome)
                if (seen.contains(key)) continue
                seen.add(key)
                out += MovieItem(nome, c.getString(1) ?: "", url, c.getString(3) ?: "")
            }
        }
        return out
    }

    fun listContinueWatchingSeries(): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<SeriesItem>()
        val seen = HashSet<String>()
        db.rawQuery(
            """
            SELECT nome, logo, category
            FROM continue_watching
            WHERE tipo='series'
            ORDER BY last_watched DESC
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                if (nome.isBlank()) continue
                val key = normKey(nome)
                if (seen.contains(key)) continue
                seen.add(key)
                out += SeriesItem(nome, c.getString(1) ?: "", c.getString(2) ?: "")
            }
        }
        return out
    }

    fun listEPGByChannel(channelName: String): List<EPGItem> {
        val db = dbHelper.readableDatabase
        val list = mutableListOf<EPGItem>()
        // channel_name must match exactly. Programs come out in ascending start_time order.
        db.rawQuery(
            "SELECT title, start_time, end_time, description FROM epg WHERE channel_name=? ORDER BY start_time ASC",
            arrayOf(channelName)
        ).use { c ->
            while (c.moveToNext()) {
                list.add(
                    EPGItem(
                        title = c.getString(0) ?: "",
                        start = c.getLong(1),
                        end = c.getLong(2),
                        description = c.getString(3) ?: ""
                    )
                )
            }
        }
        return list
    }

    fun listEPGChannels(): List<String> =
        queryList("SELECT DISTINCT channel_name FROM epg ORDER BY channel_name COLLATE NOCASE")

    fun listEpisodes(serie: String, season: Int): List<EpisodeItem> {
        val db = dbHelper.readableDatabase
        val list = mutableListOf<EpisodeItem>()

        db.rawQuery(
            "SELECT season, episode, url, logo, title FROM episodes WHERE serie=? AND season=? ORDER BY episode ASC",
            arrayOf(serie, season.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val s = c.getInt(0)
                val e = c.getInt(1)
                val url = c.getString(2) ?: ""
                val logo = c.getString(3) ?: ""
                // Episodes without a url are skipped, so season/episode numbers in the result can
                // have gaps.
                if (url.isBlank()) continue
                list.add(EpisodeItem(s, e, url, logo))
            }
        }

        return list
    }

    fun listEpisodesAllBySerie(serie: String): List<EpisodeItem> {
        val db = dbHelper.readableDatabase
        val list = mutableListOf<EpisodeItem>()

        db.rawQuery(
            "SELECT season, episode, url, logo, title " +
                "FROM episodes WHERE serie=? ORDER BY season ASC, episode ASC",
            arrayOf(serie)
        ).use { c ->
            while (c.moveToNext()) {
                val s = c.getInt(0)
                val e = c.getInt(1)
                val url = c.getString(2) ?: ""
                val logo = c.getString(3) ?: ""
                // Episodes without a url are skipped, so numbering can have gaps.
                if (url.isBlank()) continue
                list.add(EpisodeItem(s, e, url, logo))
            }
        }

        return list
    }

    /**
     * Reads the whole episodes table and filters in Kotlin. A series matches when the normalized
     * needle is a substring of the normalized serie or title. A blank needle matches every
     * episode.
     */
    fun listEpisodesAllBySerieNorm(serie: String): List<EpisodeItem> {
        val db = dbHelper.readableDatabase
        val list = mutableListOf<EpisodeItem>()
        val needle = normKey(serie)

        // Ordering is by season and episode only, so matching episodes from different series can
        // interleave.
        db.rawQuery(
            "SELECT season, episode, url, logo, title, serie " +
                "FROM episodes ORDER BY season ASC, episode ASC",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val s = c.getInt(0)
                val e = c.getInt(1)
                val url = c.getString(2) ?: ""
                val logo = c.getString(3) ?: ""
                val title = c.getString(4) ?: ""
                val serieDb = c.getString(5) ?: ""
                if (url.isBlank()) continue

                val keySerie = normKey(serieDb)
                val keyTitle = normKey(title)

                val match =
                    needle.isBlank() ||
                        keySerie.contains(needle, ignoreCase = false) ||
                        keyTitle.contains(needle, ignoreCase = false)

                if (match) {
                    list.add(EpisodeItem(s, e, url, logo))
                }
            }
        }

        return list
    }

    @SuppressLint("Recycle")
    fun listFavoriteLive(): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<LiveItem>()
        val seen = HashSet<String>()
        db.rawQuery("SELECT nome, logo, url FROM favorites WHERE tipo='live' ORDER BY nome COLLATE NOCASE", null).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                val url = c.getString(2) ?: ""
                if (nome.isBlank() || url.isBlank()) continue
                // Rows are sorted by name, so the first favorite for each normalized name wins and
                // later duplicates are dropped.
                val key = normKey(nome)
                if (seen.contains(key)) continue
                seen.add(key)
                out += LiveItem(nome, c.getString(1) ?: "", url, "")
            }
        }
        return out
    }
}
