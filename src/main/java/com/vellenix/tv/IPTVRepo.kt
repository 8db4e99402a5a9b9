package com.vellenix.tv

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import java.text.Normalizer
import java.util.Locale

class IPTVRepo(context: Context) {

    /**
     * Holds the application context so the repo does not keep an Activity alive.
     */
    private val appCtx: Context = context.applicationContext
    private val dbHelper: IPTVDb = IPTVDb(appCtx)
    private val prefsIptv: SharedPreferences = appCtx.getSharedPreferences("iptv", Context.MODE_PRIVATE)

    /**
     * table is spliced into the SQL text, not bound, so it must be a fixed table name. An empty
     * cursor gives 0.
     */
    private fun count(db: SQLiteDatabase, table: String): Long {
        db.rawQuery("SELECT COUNT(1) FROM $table", null).use { c ->
            return if (c.moveToFirst()) c.getLong(0) else 0
        }
    }

        /**
         * IF NOT EXISTS makes repeat calls no-ops. Errors are swallowed, so callers go on as if
         * the table existed.
         */
        private fun ensureEpgHttpCacheTable() {
        try {
            val db = dbHelper.writableDatabase
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS epg_http_cache (
                    channel_key TEXT PRIMARY KEY,
                    channel_name TEXT NOT NULL,
                    epg_json TEXT NOT NULL,
                    updated_at INTEGER NOT NULL
                )
            """.trimIndent())
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_http_cache_updated ON epg_http_cache(updated_at)")
        } catch (_: Exception) {}
    }

        /**
         * Unlike the other ensure methods, this one lets SQL errors propagate. UNIQUE keeps one
         * row per serie, season and episode.
         */
        private fun ensureEpisodesWatchedTable() {
        val db = dbHelper.writableDatabase
        db.execSQL("""
        CREATE TABLE IF NOT EXISTS episodes_watched (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            serie TEXT NOT NULL,
            season INTEGER NOT NULL,
            episode INTEGER NOT NULL,
            watched_at INTEGER NOT NULL DEFAULT 0,
            UNIQUE(serie, season, episode)
        )
    """.trimIndent())
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_epswatched_serie ON episodes_watched(serie)")
    }

        private fun ensureKidsCacheTable() {
        try {
            val db = dbHelper.writableDatabase
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS kids_home_cache (
                    cache_key TEXT PRIMARY KEY,
                    cache_json TEXT NOT NULL,
                    updated_at INTEGER NOT NULL
                )
            """.trimIndent())
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_kids_home_cache_updated ON kids_home_cache(updated_at)")
        } catch (_: Exception) {}
    }

        /**
         * These overlap with ensureMovieIndexes and ensureSeriesIndexes. Shared index names plus
         * IF NOT EXISTS let them run in any order.
         */
        private fun ensureKidsIndexes() {
        try {
            val db = dbHelper.writableDatabase

            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_category_name " +
                    "ON movies(category, name COLLATE NOCASE)")

            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_name " +
                    "ON movies(name COLLATE NOCASE)")

            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_movie_id " +
                    "ON movies(movie_id)")

            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_category_name " +
                    "ON series(category, serie COLLATE NOCASE)")

            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_name " +
                    "ON series(serie COLLATE NOCASE)")

            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_series_id " +
                    "ON series(series_id)")
        } catch (_: Exception) {
        }
    }

        private fun ensureMovieIndexes() {
        try {
            val db = dbHelper.writableDatabase
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_category_name " +
                    "ON movies(category, name COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_name " +
                    "ON movies(name COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_movie_id " +
                    "ON movies(movie_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_favorites_tipo_nome " +
                    "ON favorites(tipo, nome COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_continue_tipo_nome " +
                    "ON continue_watching(tipo, nome COLLATE NOCASE)")
        } catch (_: Exception) {
        }
    }

        private fun ensureSeriesIndexes() {
        try {
            val db = dbHelper.writableDatabase
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_category_name " +
                    "ON series(category, serie COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_name " +
                    "ON series(serie COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_series_id " +
                    "ON series(series_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_favorites_tipo_nome " +
                    "ON favorites(tipo, nome COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_continue_tipo_nome " +
                    "ON continue_watching(tipo, nome COLLATE NOCASE)")
        } catch (_: Exception) {
        }
    }

        private fun extractKidsFranchise(name: String): String {
        return try {
            val base = name.trim()

            // NFD splits accented letters into base letter plus mark, and the marks are then
            // removed, so "Pokémon" becomes "Pokemon".
            val noAccents = Normalizer.normalize(base, Normalizer.Form.NFD)
                .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")

            val cleaned = noAccents
                .replace("\\[[^\\]]*\\]".toRegex(), " ")
                .replace("\\([^\\)]*\\)".toRegex(), " ")
                .replace("\\b(19\\d{2}|20\\d{2})\\b".toRegex(), " ")
                .replace(
                    "(?i)\\b(4k|8k|uhd|fhd|full\\s*hd|fullhd|hd|sd|1080p|720p|480p|dublado|legendado|dual|audio|web-dl|bluray|brrip|webrip)\\b".toRegex(),
                    " "
                )
                .replace("[._\\-]+".toRegex(), " ")
                .replace("\\s+".toRegex(), " ")
                .trim()

            if (cleaned.isEmpty()) return "Outros"

            val words = cleaned.split(" ").filter { it.isNotBlank() }
            if (words.isEmpty()) return "Outros"

            val stop = setOf(
                "o","a","os","as","um","uma","de","da","do","das","dos","e","em","no","na","nos","nas","para","com"
            )

            val meaningful = words.filter { it.lowercase(Locale.getDefault()) !in stop }

            val base2 = when {
                // Only stop words remain, so the first raw word is returned early and skips the
                // title-casing below.
                meaningful.isEmpty() -> {
                    // Only stop words: return the first one capitalized as is
                    val head = words.first()
                    return head.replaceFirstChar { it.uppercase() }
                }

                else -> {
                    val first = meaningful.getOrNull(0).orEmpty()
                    val second = meaningful.getOrNull(1).orEmpty()

                    when {
                        first.equals("turma", true) && second.equals("da", true) && words.size >= 3 ->
                            words.take(3).joinToString(" ")

                        first.equals("dragon", true) && second.equals("ball", true) ->
                            "Dragon Ball"

                        first.equals("peppa", true) && second.equals("pig", true) ->
                            "Peppa Pig"

                        first.equals("patrulha", true) && second.equals("canina", true) ->
                            "Patrulha Canina"

                        first.equals("my", true) && second.equals("little", true) && words.size >= 3 ->
                            words.take(3).joinToString(" ")

                        // A short first word rarely names a franchise alone, so the second is
                        // kept: "Toy Story 3" gives meaningful words Toy, Story, 3, and "Toy" has
                        // 3 letters, so the result is "Toy Story".
                        second.isNotEmpty() && first.length <= 3 ->
                            listOf(first, second).joinToString(" ")

                        else -> first
                    }
                }
            }

            // Title-cases each word, so "dragon ball" and "Dragon ball" both end up as "Dragon
            // Ball".
            base2.trim()
                .split(" ")
                .joinToString(" ") { w ->
                    w.replaceFirstChar { it.uppercase() }
                }

        } catch (_: Exception) {
            "Outros"
        }
    }

        private fun getRelatedMoviesFromDb(name: String, limit: Int = 24): List<MovieItem> {
        val out = ArrayList<MovieItem>()
        val exist = HashSet<String>()

        try {
            val baseName = name.trim()
            if (baseName.isEmpty()) return out

            val db = dbHelper.readableDatabase

                        // Accented letters are not normalized here, so they become spaces and
                        // split a word. Only words of 4 or more characters count, at most 4
                        // distinct ones: "Harry Potter e a Pedra Filosofal" gives harry, potter,
                        // pedra, filosofal.
                        val tokens = baseName.lowercase(java.util.Locale.getDefault())
                .replace("[^a-z0-9 ]".toRegex(), " ")
                .split("\\s+".toRegex())
                .map { it.trim() }
                .filter { it.length >= 4 }
                .distinct()
                .take(4)

            if (tokens.isEmpty()) return out

            val where = StringBuilder()
            val args = ArrayList<String>()

            // Tokens hold only a-z and 0-9, so no % or _ inside an argument can act as a LIKE
            // wildcard. Any single token match selects a row.
            for (i in tokens.indices) {
                if (where.isNotEmpty()) where.append(" OR ")
                where.append("name LIKE ? COLLATE NOCASE")
                args.add("%" + tokens[i] + "%")
            }

            // limit is an Int, so splicing it into the SQL text adds no quoting. RANDOM() makes
            // each call return a different selection.
            val sql = """
        SELECT name, logo, url, category, movie_id
        FROM movies
        WHERE ($where)
        ORDER BY RANDOM()
        LIMIT $limit
        """.trimIndent()

            db.rawQuery(sql, args.toTypedArray()).use { c ->
                while (c.moveToNext()) {
                    val n = c.getString(0).orEmpty()
                    val url = c.getString(2).orEmpty()
                    if (n.isBlank() || url.isBlank()) continue

                    // Names that differ only in case, accents or punctuation count as one. Skipped
                    // rows still use up LIMIT, so fewer than limit items may come back.
                    val k = normKey(n)
                    if (exist.contains(k)) continue
                    exist.add(k)

                    out.add(
                        MovieItem(
                            name = n,
                            logo = c.getString(1).orEmpty(),
                            url = url,
                            category = c.getString(3).orEmpty(),
                            movieId = c.getString(4).orEmpty()
                        )
                    )
                }
            }

        } catch (_: Exception) {
            // Any failure discards rows already collected and returns an empty list.
            return emptyList()
        }

        return out
    }

        private fun normKey(s: String): String {
        return try {
            s.trim().lowercase(java.util.Locale.getDefault())
                .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
                .replace("[\\p{InCombiningDiacriticalMarks}]+".toRegex(), "")
                .replace("[^a-z0-9 ]".toRegex(), " ")
                .replace("\\s+".toRegex(), " ")
                .trim()
        } catch (_: Exception) {
            s.trim().lowercase(Locale.getDefault())
        }
    }

        /**
         * A NULL in the first column becomes "", so the list has one entry per row.
         */
        private fun queryList(sql: String): List<String> {
        val db = dbHelper.readableDatabase
        db.rawQuery(sql, null).use { c ->
            val out = mutableListOf<String>()
            while (c.moveToNext()) out.add(c.getString(0) ?: "")
            return out
        }
    }

        /**
         * An id that matches no row leaves the table unchanged.
         */
        fun apagarAgendamentoEPG(id: Long) {
        dbHelper.writableDatabase.execSQL(
            "DELETE FROM epg_agendamentos WHERE id=?",
            arrayOf(id)
        )
    }

        /**
         * All deletes share one transaction, so if one throws, endTransaction rolls back every
         * table. kids_home_cache and epg_http_cache are not cleared.
         */
        fun apagarTudo() {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            db.delete("live", null, null)
            db.delete("movies", null, null)
            db.delete("series", null, null)
            db.delete("episodes", null, null)
            db.delete("favorites", null, null)
            db.delete("epg", null, null)
            db.delete("epg_agendamentos", null, null)
            db.delete("continue_watching", null, null)
            db.delete("jogos_cache", null, null)
            db.delete("episodes_watched", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

        /**
         * Clears only six tables, leaving epg_agendamentos, continue_watching, jogos_cache and
         * episodes_watched intact.
         */
        fun clearAll() {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            db.delete("live", null, null)
            db.delete("movies", null, null)
            db.delete("series", null, null)
            db.delete("episodes", null, null)
            db.delete("favorites", null, null)
            db.delete("epg", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

        fun clearAllTables() {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            db.delete("live", null, null)
            db.delete("movies", null, null)
            db.delete("series", null, null)
            db.delete("episodes", null, null)
            db.delete("favorites", null, null)
            db.delete("epg", null, null)
            db.delete("epg_agendamentos", null, null)
            db.delete("continue_watching", null, null)
            db.delete("jogos_cache", null, null)
            db.delete("episodes_watched", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

        fun clearKidsHomeCache() {
        try {
            ensureKidsCacheTable()
            // Removes only the 'kids_home' entry, and any other cache_key rows stay.
            dbHelper.writableDatabase.execSQL("DELETE FROM kids_home_cache WHERE cache_key='kids_home'")
        } catch (_: Exception) {}
    }

        fun clearOldEpgHttpCache(hours: Int = 72) {
        try {
            ensureEpgHttpCacheTable()

            // The 60L factors make the product Long, so a large hours value cannot overflow Int;
            // with the default 72 the cutoff is now minus 259,200,000 ms.
            val cutoff = System.currentTimeMillis() - (hours * 60L * 60L * 1000L)

            dbHelper.writableDatabase.execSQL(
                "DELETE FROM epg_http_cache WHERE updated_at < ?",
                arrayOf(cutoff)
            )
        } catch (_: Exception) {}
    }

        fun clearWatchedForSerie(serie: String) {
        // Creating the table first keeps the DELETE from failing when no episode has been marked
        // yet.
        ensureEpisodesWatchedTable()
        dbHelper.writableDatabase.execSQL(
            "DELETE FROM episodes_watched WHERE serie=?",
            arrayOf(serie)
        )
    }

}
