/*
 * Serves the app's catalog, EPG, favorites, progress and cache reads and writes against the IPTVDb
 * SQLite tables, plus a few blocking HTTP lookups against the player_api.php endpoint, whose host,
 * user and pass come from the "iptv" preferences. Methods fetch the helper's database on each call
 * and run on the caller's thread. The FromApi and FromDb variants only wrap those same methods in
 * a new thread and call back on it. Optional tables and indexes are created on demand by the
 * private ensure helpers before the methods that need them. Most list methods drop rows with a
 * blank name or url and collapse duplicates through normKey.
 */
package com.vellenix.tv

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

enum class MovieSort { NAME, RECENTS, YEAR_DESC, YEAR_ASC }
enum class SeriesSort { NAME }

/**
 * Catalogue lookups over the local SQLite tables (live, movies, series), plus one remote lookup of
 * series ids that uses the credentials stored in the "iptv" preferences.
 *
 * Repository over the local IPTVDb tables and the "iptv" settings. The list methods run
 * their queries on the calling thread. The callback variants start a new thread for each call.
 *
 * Reads and writes the local IPTV database and fetches categories from the Xtream server.
 *
 * Reads and writes the app's local catalog, ordering, cache and favorites data through dbHelper.
 * Search methods use LIKE with the trimmed query wrapped in %, so an empty query matches every row
 * up to the limit.
 */
class IPTVRepo(context: Context) {

    /**
     * Holds the application context so the repo does not keep an Activity alive.
     * Keeps the application context, so the repo can outlive the Context passed in without holding
     * on to it.
     */
    private val appCtx: Context = context.applicationContext
    /**
     * All SQL in this class goes through this helper, asking for readableDatabase or
     * writableDatabase at the start of each method instead of keeping a database field.
     */
    private val dbHelper: IPTVDb = IPTVDb(appCtx)
    /**
     * Supplies host, user and pass for the remote player_api.php lookups. getSeriesFullInfo also
     * reads a JSON array from it under the key cache_series_json.
     */
    private val prefsIptv: SharedPreferences = appCtx.getSharedPreferences("iptv", Context.MODE_PRIVATE)
    private val lastTypeByUrl = LinkedHashMap<String, String>()

    /**
     * The table name is spliced straight into the SQL, so only the fixed table names used in this
     * class are passed. COUNT(1) always yields one row, so the 0 branch is only a guard; callers
     * narrow the Long to Int.
     */
    private fun count(db: SQLiteDatabase, table: String): Long {
        db.rawQuery("SELECT COUNT(1) FROM $table", null).use { c ->
            return if (c.moveToFirst()) c.getLong(0) else 0
        }
    }

        /**
         * Creates the per-channel EPG response cache on demand. IF NOT EXISTS makes repeat calls
         * no-ops, and any failure is swallowed, so the get and save methods that call it fall back
         * to their own empty results.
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
            // The updated_at index serves the range delete in clearOldEpgHttpCache.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_http_cache_updated ON epg_http_cache(updated_at)")
        } catch (_: Exception) {}
    }

        /**
         * Unlike the other ensure helpers this one has no try/catch, so a failure here propagates
         * to the watched-episode method that called it. UNIQUE(serie, season, episode) is what
         * lets markEpisodeWatched overwrite a mark instead of adding a second row.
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

        /**
         * Holds cached JSON blobs by key; this class only ever reads and writes the single key
         * 'kids_home'.
         */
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
         * Creates the same movie and series indexes as ensureMovieIndexes and ensureSeriesIndexes
         * under the same names, so whichever runs first builds them and the others become no-ops.
         * Every kids method calls it, so it runs six statements per call.
         */
        private fun ensureKidsIndexes() {
        try {
            val db = dbHelper.writableDatabase

            // The (category, name NOCASE) pair matches queries that filter by category and then
            // sort or group by name with COLLATE NOCASE.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_category_name " +
                    "ON movies(category, name COLLATE NOCASE)")

            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_name " +
                    "ON movies(name COLLATE NOCASE)")

            // Serves getMovieById, which looks up by movie_id.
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

        /**
         * Besides the movie indexes, also indexes favorites and continue_watching by (tipo, nome
         * NOCASE), the shape of their tipo filter plus name ordering. Failures, such as a missing
         * table, are ignored.
         */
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

        /**
         * Series counterpart of ensureMovieIndexes, with the same favorites and continue_watching
         * indexes added.
         */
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

        /**
         * Reduces a kids title to a short group label for getKidsMovieFranchiseCounts and
         * getKidsSeriesFranchiseCounts. Example: "A Casa Azul (2015) [Dublado] HD" loses its
         * brackets, parentheses and the HD tag, giving words A, Casa, Azul. "a" is a stop word, so
         * the meaningful words are Casa, Azul. "Casa" is longer than 3, so the label is "Casa".
         * "Ze e Bia 2020" keeps Ze and Bia, and since "Ze" has at most 3 letters the label is "Ze
         * Bia". Any exception yields "Outros".
         */
        private fun extractKidsFranchise(name: String): String {
        return try {
            val base = name.trim()

            // NFD splits accented letters into base letter plus combining mark, and the regex
            // removes the marks, so "Ação" becomes "Acao" before the word rules run.
            val noAccents = Normalizer.normalize(base, Normalizer.Form.NFD)
                .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")

            // Order matters: the quality-tag pattern includes "web-dl", so it must run before the
            // separator step turns "-", "." and "_" into spaces. Years are removed only as whole
            // words from 1900 to 2099, so "2001" goes but "12001" stays.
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

            // A title made only of tags, years or bracketed text ends up empty and is grouped
            // under "Outros".
            if (cleaned.isEmpty()) return "Outros"

            // The split after whitespace collapsing should leave no blank words. The filter is a
            // second guard, so the words.isEmpty check below rarely fires.
            val words = cleaned.split(" ").filter { it.isNotBlank() }
            if (words.isEmpty()) return "Outros"

            // Portuguese articles and prepositions, compared against the lowercased word, so "Os"
            // and "DA" are also treated as stop words.
            val stop = setOf(
                "o","a","os","as","um","uma","de","da","do","das","dos","e","em","no","na","nos","nas","para","com"
            )

            val meaningful = words.filter { it.lowercase(Locale.getDefault()) !in stop }

            // In the only-stop-words branch the method returns directly, so that result skips the
            // per-word capitalization at the end.
            val base2 = when {
                meaningful.isEmpty() -> {
                    // Only stop words: return the first one capitalized as is
                    val head = words.first()
                    return head.replaceFirstChar { it.uppercase() }
                }

                else -> {
                    // first and second come from the meaningful list, but some rules below index
                    // the raw words list, which still holds the stop words.
                    val first = meaningful.getOrNull(0).orEmpty()
                    val second = meaningful.getOrNull(1).orEmpty()

                    when {
                        // words[1] is read from the raw list because "da" is a stop word and would
                        // be missing from meaningful. The first three raw words are kept, for
                        // example "turma da praia" gives "Turma Da Praia" after capitalization.
                        first.equals("turma", true) && words.getOrNull(1).equals("da", true) && words.size >= 3 ->
                            words.take(3).joinToString(" ")

                        // These fixed two-word pairs return a fixed spelling regardless of the
                        // input's case, so all variants land in one group.
                        first.equals("dragon", true) && second.equals("ball", true) ->
                            "Dragon Ball"

                        first.equals("peppa", true) && second.equals("pig", true) ->
                            "Peppa Pig"

                        first.equals("patrulha", true) && second.equals("canina", true) ->
                            "Patrulha Canina"

                        // For this pair the first three raw words are kept, so any stop word among
                        // them is kept too.
                        first.equals("my", true) && second.equals("little", true) && words.size >= 3 ->
                            words.take(3).joinToString(" ")

                        // A short first word is joined with the next meaningful one. Example:
                        // meaningful ["Ze", "Bia"] gives "Ze Bia", while ["Casa", "Azul"] falls to
                        // the else branch and gives "Casa".
                        second.isNotEmpty() && first.length <= 3 ->
                            listOf(first, second).joinToString(" ")

                        else -> first
                    }
                }
            }

            // Upper-cases only the first letter of each word and leaves the rest as they are, so
            // "tURMA da" becomes "TURMA Da".
            base2.trim()
                .split(" ")
                .joinToString(" ") { w ->
                    w.replaceFirstChar { it.uppercase() }
                }

        } catch (_: Exception) {
            "Outros"
        }
    }

        /**
         * Finds movies whose names share any of up to four longer words with the given name, in
         * random order. Any failure returns an empty list, even if some rows were already read.
         */
        private fun getRelatedMoviesFromDb(name: String, limit: Int = 24): List<MovieItem> {
        val out = ArrayList<MovieItem>()
        val exist = HashSet<String>()

        try {
            val baseName = name.trim()
            if (baseName.isEmpty()) return out

            val db = dbHelper.readableDatabase

                        // Example: "Cães da Montanha 3" lowercases to "cães da montanha 3". Every
                        // character outside a-z0-9 becomes a space, so "cães" splits into "c" and
                        // "es". Only words of at least 4 characters survive, which leaves the
                        // single token "montanha". A name with no such word returns empty before
                        // any query.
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

            // Builds one "name LIKE ? COLLATE NOCASE" term per token, joined by OR. Two tokens
            // give "name LIKE ? COLLATE NOCASE OR name LIKE ? COLLATE NOCASE" with args "%tok1%"
            // and "%tok2%".
            for (i in tokens.indices) {
                if (where.isNotEmpty()) where.append(" OR ")
                where.append("name LIKE ? COLLATE NOCASE")
                args.add("%" + tokens[i] + "%")
            }

            // limit is an Int spliced into the SQL, so it needs no binding. RANDOM() makes
            // repeated calls return different subsets.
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
                    // Rows missing a name or a playable url are skipped, so fewer than limit items
                    // can come back.
                    if (n.isBlank() || url.isBlank()) continue

                    // Deduplicates on the normalized name, so "Filme X" and "filme x!" count as
                    // the same movie and only the first random hit is kept.
                    val k = normKey(n)
                    if (exist.contains(k)) continue
                    exist.add(k)

                    out.add(
                        MovieItem(
                            nome = n,
                            logo = c.getString(1).orEmpty(),
                            url = url,
                            category = c.getString(3).orEmpty(),
                            movieId = c.getString(4).orEmpty()
                        )
                    )
                }
            }

        } catch (_: Exception) {
            return emptyList()
        }

        return out
    }

        /**
         * Builds the comparison key used for deduplication throughout the class. Example: "  Ação
         * Total! " becomes "ação  total!", then "acao  total!" after the marks are stripped, then
         * "acao  total " after the "!" turns into a space, and finally "acao total". Any exception
         * falls back to a plain trim and lowercase.
         */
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
         * Returns the first column of every row, with NULL turned into "". The category callers
         * then filter out the empty strings.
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
         * Deletes a single scheduled recording by id; an unknown id changes nothing.
         */
        fun apagarAgendamentoEPG(id: Long) {
        dbHelper.writableDatabase.execSQL(
            "DELETE FROM epg_agendamentos WHERE id=?",
            arrayOf(id)
        )
    }

        /**
         * Wipes catalog, EPG, schedules, progress, favorites and the games cache in one
         * transaction. If any delete throws, endTransaction runs without setTransactionSuccessful
         * and every delete is rolled back. The category order tables, kids and EPG HTTP caches,
         * and preferences are left as they are.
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
         * Narrower wipe than apagarTudo and clearAllTables: it keeps epg_agendamentos,
         * continue_watching, jogos_cache and episodes_watched, so schedules and viewing progress
         * survive a catalog reload.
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

        /**
         * Deletes the same ten tables as apagarTudo, all-or-nothing within one transaction.
         */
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

        /**
         * Creates the table first so the delete cannot fail on a fresh install. Errors are
         * swallowed.
         */
        fun clearKidsHomeCache() {
        try {
            ensureKidsCacheTable()
            dbHelper.writableDatabase.execSQL("DELETE FROM kids_home_cache WHERE cache_key='kids_home'")
        } catch (_: Exception) {}
    }

        /**
         * Example: hours = 72 gives a cutoff of now minus 72 × 3,600,000 = 259,200,000 ms. The
         * Long literals keep the product from overflowing Int for large hour values.
         */
        fun clearOldEpgHttpCache(hours: Int = 72) {
        try {
            ensureEpgHttpCacheTable()

            val cutoff = System.currentTimeMillis() - (hours * 60L * 60L * 1000L)

            dbHelper.writableDatabase.execSQL(
                "DELETE FROM epg_http_cache WHERE updated_at < ?",
                arrayOf(cutoff)
            )
        } catch (_: Exception) {}
    }

        /**
         * Matches serie exactly as passed, without the trim that markEpisodeWatched applies when
         * storing, so callers pass the same trimmed name.
         */
        fun clearWatchedForSerie(serie: String) {
        ensureEpisodesWatchedTable()
        dbHelper.writableDatabase.execSQL(
            "DELETE FROM episodes_watched WHERE serie=?",
            arrayOf(serie)
        )
    }

    /**
     * Raw row count of the episodes table, narrowed from Long to Int.
     */
    fun countEpisodes(): Int = count(dbHelper.readableDatabase, "episodes").toInt()

    /**
     * Counts distinct non-empty movie names in the categories chosen by listKidsMovieCategories.
     * It returns 0 before any SQL when there is no such category, since an empty IN () list is
     * invalid SQL.
     */
    fun countKidsMovies(): Int {
        ensureKidsIndexes()
        val cats = listKidsMovieCategories()
        if (cats.isEmpty()) return 0
        // Builds one placeholder per category. Example: three categories give "?,?,?", bound in
        // order from cats.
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

    /**
     * Series version of countKidsMovies. A series only counts when it also has a non-empty
     * series_id.
     */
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

    /**
     * Counts distinct names with the same filters getMovieCategoryCounts applies, so a category's
     * number matches between the two methods.
     */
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
     * Argument order must follow the SQL: every category for the IN list first, then the LIKE
     * pattern. A blank query becomes "%%", which counts every kids movie.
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
     * Same layout as countSearchKidsMovies against the series table, also requiring a non-empty
     * series_id.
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
     * Counts distinct movie names containing the trimmed query, ignoring case. These are the rows
     * searchMoviesPaged pages through, except that this count is case-sensitive on the name.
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

    /**
     * Series counterpart of countSearchMovies, also excluding rows without a series_id.
     */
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
     * Returns the first channel whose name contains the trimmed text. With no ORDER BY, which of
     * several matches comes back is up to SQLite. The result carries no category.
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
     * The lookup runs on a new thread, and onDone is called on that worker thread, not the main
     * thread. Exceptions become a null result.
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

    /**
     * Distinct exact names, so names that differ only in case are all listed. The cursor is closed
     * by hand after the loop.
     */
    fun getAllMovieNames(): List<String> {
        val db = dbHelper.readableDatabase
        val names = mutableListOf<String>()
        val cursor = db.rawQuery("SELECT DISTINCT name FROM movies", null)
        while (cursor.moveToNext()) names.add(cursor.getString(0))
        cursor.close()
        return names
    }

    /**
     * Same as getAllMovieNames for the serie column of the series table.
     */
    fun getAllSeriesNames(): List<String> {
        val db = dbHelper.readableDatabase
        val names = mutableListOf<String>()
        val cursor = db.rawQuery("SELECT DISTINCT serie FROM series", null)
        while (cursor.moveToNext()) names.add(cursor.getString(0))
        cursor.close()
        return names
    }

    /**
     * The key is today's date in UTC, formatted the same way saveJogosHoje writes it. Example: at
     * 22:00 on the 5th in UTC-3 it is already the 6th in UTC, so the lookup uses the 6th.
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
     * Exact, case-sensitive name match. A missing channel and a NULL epg value both return "".
     */
    fun getChannelEPG(channelName: String): String {
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT epg FROM live WHERE name=?", arrayOf(channelName)).use {
            if (it.moveToFirst()) return it.getString(0) ?: ""
        }
        return ""
    }

    /**
     * Goes through every channel whose name contains the trimmed text and returns the url of the
     * first one whose name contains "HD", "FHD" or "SD", ignoring case. Example: "canal" over
     * "Canal 1" and "Canal 1 HD" skips the first and returns the url of the second. It returns
     * null when no match has a quality word.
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
     * Returns the programme airing now on the named channel, matching the name exactly. start <=
     * now < end means a show ending exactly now is no longer current. When programmes overlap,
     * ORDER BY start_time DESC picks the one that started last.
     */
    fun getEPGAtual(channelName: String): EPGItem? {
        // EPG times are compared in local time: shift "now" by the default zone's offset
        val currentTimeMillis = System.currentTimeMillis()
        // Example: in UTC-3 getOffset returns -10,800,000, so "now" moves three hours back to
        // match EPG times stored in local wall-clock milliseconds.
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
     * A blank key returns "" without touching the database. The key is trimmed, just as
     * saveEpgHttpCache trims it on write. Any error also yields "".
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
     * Returns 0 for a blank key, a missing row or any error. isEpgHttpCacheFresh treats that 0 as
     * "not cached".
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
     * Returns the single 'kids_home' JSON blob, or "" when it is absent or cannot be read.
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
     * 0 means there is no kids cache, which isKidsHomeCacheFresh reads as stale.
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
     * Loads every kids movie in pages of 300 and tallies how many fall under each
     * extractKidsFranchise label. Example: 650 movies load as pages of 300, 300 and 50, and the
     * short last page ends the loop. With exactly 600, a third, empty page ends it. Each page call
     * recomputes the kids categories.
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
            // Stops on an empty page or on a failure, which the catch above also turns into an
            // empty page.
            if (page.isEmpty()) break
            all.addAll(page)
            if (page.size < 300) break
            // offset advances by the rows actually returned. That stays in step with the SQL
            // OFFSET only while pages come back full, which is what this loop requires before
            // continuing.
            offset += page.size
        }
        for (movie in all) {
            val franchise = extractKidsFranchise(movie.nome ?: "")
            counts[franchise] = (counts[franchise] ?: 0) + 1
        }
        return counts
    }

    /**
     * Same paging and tally as getKidsMovieFranchiseCounts, over listKidsSeriesPaged.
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
     * Looks up by live_id. A found row with a blank name or url is still reported as null.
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

    /**
     * Tries an exact case-insensitive name first, then the shortest name containing the term.
     * Example: for "news", a channel named "News" wins outright. Without it, "News 24" (7
     * characters) beats "World News HD" (13). A blank term returns null.
     */
    fun getLiveChannelByName(name: String): LiveItem? {
        val term = name.trim()
        if (term.isBlank()) return null

        val db = dbHelper.readableDatabase

        // tenta match exato primeiro
        db.rawQuery(
            "SELECT name, logo, url, epg FROM live WHERE name = ? COLLATE NOCASE LIMIT 1",
            arrayOf(term)
        ).use { c ->
            if (c.moveToFirst()) {
                return LiveItem(
                    nome = c.getString(0) ?: "",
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
                LiveItem(
                    nome = c.getString(0) ?: "",
                    logo = c.getString(1) ?: "",
                    url = c.getString(2) ?: "",
                    epg = c.getString(3) ?: ""
                )
            } else null
        }
    }

    /**
     * Runs getLiveChannelByName on a new thread and hands the result, or null on any exception, to
     * onDone on that thread.
     */
    fun getLiveChannelByNameFromApi(name: String, onDone: (LiveItem?) -> Unit) {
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
        // Only the first LIKE match is examined. If that row lacks a name or url, the result is
        // null even when a later row would qualify.
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT name, logo, url, category, movie_id FROM movies WHERE name LIKE ? COLLATE NOCASE LIMIT 1",
            arrayOf("%${title.trim()}%")
        ).use { c ->
            return if (c.moveToFirst()) {
                MovieItem(
                    nome = c.getString(0) ?: "",
                    logo = c.getString(1) ?: "",
                    url = c.getString(2) ?: "",
                    category = c.getString(3) ?: "",
                    movieId = c.getString(4) ?: ""
                ).takeIf { it.nome.isNotBlank() && it.url.isNotBlank() }
            } else null
        }
    }

    /**
     * Exact movie_id lookup. Unlike getMovieByNameLike it returns the row even when name or url is
     * blank.
     */
    fun getMovieById(movieId: String): MovieItem? {
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT name, logo, url, category, movie_id FROM movies WHERE movie_id=? LIMIT 1",
            arrayOf(movieId)
        ).use { c ->
            return if (c.moveToFirst()) {
                MovieItem(
                    nome = c.getString(0) ?: "",
                    logo = c.getString(1) ?: "",
                    url = c.getString(2) ?: "",
                    category = c.getString(3) ?: "",
                    movieId = c.getString(4) ?: ""
                )
            } else null
        }
    }

    /**
     * Category names map to counts of distinct non-empty movie names. The LinkedHashMap keeps the
     * SQL's case-insensitive alphabetical order.
     */
    fun getMovieCategoryCounts(): Map<String, Int> {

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
                val qtd = c.getInt(1)

                if (cat.isBlank()) continue

                // The key is the raw category text, so it can be passed back to
                // listMoviesByCategory or countMoviesByCategory, which compare category exactly.
                out[cat] = qtd   // ✅ SEM normalizar
            }
        }

        return out
    }

    /**
     * Pages through movies that have a poster, in case-insensitive name order. Example: offset 200
     * with limit 100 returns rows 201 to 300. Rows are not deduplicated, so a name stored twice
     * appears twice.
     */
    fun getMoviePostersBatch(offset: Int, limit: Int): List<Pair<String, String>> {

        val db = dbHelper.readableDatabase

        // limit is the initial capacity, so a negative limit makes ArrayList throw
        // IllegalArgumentException before the query runs.
        val out = ArrayList<Pair<String, String>>(limit)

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

                if (title.isBlank() || poster.isBlank()) continue

                out.add(Pair(title, poster))
            }
        }

        return out
    }

    /**
     * Exact name match. Returns "" when the movie is missing or has no poster.
     */
    fun getMoviePoster(title: String): String {
        val db = dbHelper.readableDatabase
        val c = db.rawQuery(
            "SELECT poster FROM movies WHERE name=? LIMIT 1",
            arrayOf(title)
        )

        val poster = c.use { if (it.moveToFirst()) it.getString(0) ?: "" else "" }
        return poster
    }

    // =======================================================
// SÉRIES (CATÁLOGO DO SQLITE)
// =======================================================

    fun getSeriesByNameLike(title: String): SeriesItem? {
        // Series rows have no url, so the result is dropped only when the name or series_id is
        // blank. The poster column fills the logo field.
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT serie, poster, category, series_id FROM series WHERE serie LIKE ? COLLATE NOCASE LIMIT 1",
            arrayOf("%${title.trim()}%")
        ).use { c ->
            return if (c.moveToFirst()) {
                SeriesItem(
                    nome = c.getString(0) ?: "",
                    logo = c.getString(1) ?: "",
                    category = c.getString(2) ?: "",
                    seriesId = c.getString(3) ?: ""
                ).takeIf { it.nome.isNotBlank() && it.seriesId.isNotBlank() }
            } else null
        }
    }

    /**
     * Exact series_id lookup, returned without any blank-field checks.
     */
    fun getSeriesById(seriesId: String): SeriesItem? {
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT serie, poster, category, series_id FROM series WHERE series_id=? LIMIT 1",
            arrayOf(seriesId)
        ).use { c ->
            return if (c.moveToFirst()) {
                SeriesItem(
                    nome = c.getString(0) ?: "",
                    logo = c.getString(1) ?: "",
                    category = c.getString(2) ?: "",
                    seriesId = c.getString(3) ?: ""
                )
            } else null
        }
    }

    /**
     * Series version of getMovieCategoryCounts. A series counts only with a non-empty serie and
     * series_id, matching countSeriesByCategory.
     */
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
    /**
     * Returns "" both when the series is unknown and when its stored id is NULL or blank.
     */
    fun getSeriesIdLocal(serie: String): String {
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT series_id FROM series WHERE serie=? LIMIT 1",
            arrayOf(serie)
        ).use { c ->
            if (!c.moveToFirst()) return ""
            val id = c.getString(0) ?: ""
            return if (id.isBlank()) "" else id
        }
    }
    /**
     * Resolves a series id, first from the local table by exact name, then by downloading the
     * whole get_series list. It blocks on the network on the caller's thread, which Android
     * rejects on the main thread. Every failure path returns null.
     */
    fun getSeriesIdByName(name: String): String? {

        return try {

            // 🔥 1. TENTA CACHE LOCAL (SQLite)
            dbHelper.readableDatabase.rawQuery(
                "SELECT series_id FROM series WHERE serie=? LIMIT 1",
                arrayOf(name)
            ).use { c ->
                if (c.moveToFirst()) {
                    val localId = c.getString(0) ?: ""
                    // A stored id ends the lookup here, before any credentials are read or a
                    // request is made.
                    if (!localId.isBlank()) return localId
                }
            }

            val host = prefsIptv.getString("host", "") ?: ""
            val user = prefsIptv.getString("user", "") ?: ""
            val pass = prefsIptv.getString("pass", "") ?: ""

            // Without all three stored credentials there is no remote fallback, and the result is
            // null.
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return null

            // user and pass are URL-encoded, but host is used as stored, so it must already
            // include the scheme and any port.
            val url =
                "$host/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}&action=get_series"

            val client = OkHttpClient()
            val req = Request.Builder().url(url)

            val resp = try {
                client.newCall(req.build()).execute()
            } catch (e: Exception) {
                return null
            }

            if (!resp.isSuccessful) return null

            val json = try {
                // A missing body parses as "[]" and finds nothing. A body that is not a JSON array
                // returns null.
                JSONArray(resp.body?.string() ?: "[]")
            } catch (e: Exception) {
                return null
            }

            // Both sides are lowercased, so the match ignores case but is a plain substring test.
            // Example: "mar" matches "Amar" if that entry comes before "Mar Azul" in the server's
            // list.
            val target = name.lowercase()

            // só o primeiro nome que contém o termo é considerado
            var id: String? = null

            for (i in 0 until json.length()) {

                val obj = json.getJSONObject(i)
                val serieName = obj.optString("name", "").lowercase()

                // 🔥 match parcial pelo nome
                if (serieName.contains(target)) {
                    // optString yields "" when series_id is absent. The blank check below turns
                    // that into null.
                    id = obj.optString("series_id", "")
                    break
                }
            }

            if (id != null && !id.isBlank()) {

                // 🔥 2. SALVA NO SQLITE
                val cv = ContentValues().apply {
                    put("series_id", id)
                }

                // Writes the id back to every row whose serie equals the argument exactly, so the
                // next call resolves it locally. Rows stored under other casing are not touched.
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

        // Passes this method's own default of 12 through, so the helper's default of 24 is not
        // used from here.
        val relatedFromDb = getRelatedMoviesFromDb(title, limit)

        if (relatedFromDb.isNotEmpty()) {
            return relatedFromDb
        }

        return emptyList()
    }
    /**
     * Reads from the separate "series_info_cache" preferences file, keyed by seriesId, which
     * saveSeriesInfoCache writes. Returns "" when nothing is stored.
     */
    fun getSeriesInfoCache(seriesId: String): String {
        return try {
            appCtx.getSharedPreferences("series_info_cache", Context.MODE_PRIVATE)
                .getString(seriesId, "") ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Hands out the helper's database so callers can run queries this class does not offer.
     */
    fun getReadableDatabase(): SQLiteDatabase {
        return dbHelper.readableDatabase
    }

    /**
     * Reads the detail columns of one series by exact name. Any exception, including a missing
     * column, yields null rather than propagating.
     */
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

                // rating is read as text. "4.5" gives 4.5f, while NULL or non-numeric text gives
                // 0f.
                val rating = c.getString(4)?.toFloatOrNull() ?: 0f

                val backdrop = c.getString(5) ?: ""

                return SeriesInfoFull(
                    nome = name,
                    poster = poster,
                    categoria = category,
                    plot = plot,
                    rating = rating,
                    backdrop = backdrop
                )
            }

        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Merges the local series row with the JSON array cached under cache_series_json. The first
     * cached entry whose name equals the stored name, ignoring case, supplies plot, rating_5based
     * and the first backdrop_path entry. Example: an empty local poster with cover "x.jpg" in the
     * cache yields poster "x.jpg". Unparseable cache JSON makes the whole call return null.
     */
    fun getSeriesFullInfo(serie: String): SeriesInfoFull? {
        return try {
            val db = dbHelper.readableDatabase
            val c = db.rawQuery(
                "SELECT serie, poster, category FROM series WHERE serie=? LIMIT 1",
                arrayOf(serie)
            )
            val base = c.use {
                if (!it.moveToFirst()) {
                    // When the series row is missing, all three parts are empty strings and the
                    // lookup below compares against an empty name.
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
            // refId is the name as stored in the table, which may differ in case from the
            // argument.
            val refId = base.first
            // depende do cache atual
            val prefs = prefsIptv
            val cached = prefs.getString("cache_series_json","[]") ?: "[]"
            val arr = JSONArray(cached)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                if (!o.optString("name","").equals(refId, ignoreCase = true)) continue
                return SeriesInfoFull(
                    nome = refId,
                    poster = base.second.ifBlank { o.optString("cover","") },
                    categoria = base.third,
                    plot = o.optString("plot",""),
                    rating = o.optDouble("rating_5based",0.0).toFloat(),
                    backdrop = o.optJSONArray("backdrop_path")?.optString(0,"") ?: ""
                )
            }
            // Reached when no cached entry matches: only the local name, poster and category are
            // filled, with empty plot and backdrop and a 0 rating.
            SeriesInfoFull(refId, base.second, base.third,"",0f,"")
        } catch (e: Exception) {
            null
        }
    }

    @SuppressLint("Recycle")
    fun getSeriesPoster(serie: String): String {
        val db = dbHelper.readableDatabase
        return db.rawQuery("SELECT poster FROM series WHERE serie=? LIMIT 1", arrayOf(serie)).use { c ->
            if (c.moveToFirst()) c.getString(0) ?: "" else ""
        }
    }

    // ============================================================
    // ✅ Poster da série
    // ============================================================
    @SuppressLint("Recycle")
    fun getSeriesPosterByName(serie: String): String {
        // Same query and result as getSeriesPoster.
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
        // Gives callers the writable database for writes this class does not wrap.
        return dbHelper.writableDatabase
    }

    /**
     * Stops at the first non-empty table. Favorites, progress and caches alone do not count as
     * data.
     */
    fun hasAnyData(): Boolean {
        val db = dbHelper.readableDatabase
        return count(db, "live") > 0 || count(db, "movies") > 0 || count(db, "series") > 0 || count(db, "episodes") > 0 || count(db, "epg") > 0
    }

    /**
     * Plain insert with no duplicate check, so loading the same guide twice stores each programme
     * twice. For getEPGAtual to find a programme, start and end must be in the same local-shifted
     * milliseconds it compares against.
     */
    fun insertEPGData(channelName: String, start: Long, end: Long, title: String, description: String) {
        val db = dbHelper.writableDatabase
        val cv = ContentValues().apply {
            put("channel_name", channelName)
            put("start_time", start)
            put("end_time", end)
            put("title", title)
            put("description", description)
        }
        db.insert("epg", null, cv)
    }

    // Verifica se o cache HTTP do EPG está vigente (< hours)
    fun isEpgHttpCacheFresh(channelKey: String, hours: Int): Boolean {
        return try {
            val ts = getEpgHttpCacheUpdatedAt(channelKey)
            if (ts <= 0L) return false
            val now = System.currentTimeMillis()
            (now - ts) < (hours.toLong() * 3600_000L)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Ensures the table first, so querying before any episode was ever marked does not fail. A
     * blank name or a season or episode below 1 returns false without querying. The name is
     * trimmed the same way markEpisodeWatched stores it.
     */
    fun isEpisodeWatched(serie: String, temporada: Int, episodio: Int): Boolean {
        ensureEpisodesWatchedTable()
        val serieTrim = serie.trim()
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

    /**
     * Favorites are identified by type plus url, not by name, matching toggleFavorite.
     */
    @SuppressLint("Recycle")
    fun isFavorite(type: String, url: String): Boolean {
        val db = dbHelper.readableDatabase
        return db.rawQuery("SELECT 1 FROM favorites WHERE tipo=? AND url=? LIMIT 1", arrayOf(type, url)).use { c ->
            c.moveToFirst()
        }
    }

    /**
     * Same age test as isEpgHttpCacheFresh, applied to the single kids home cache row.
     */
    @SuppressLint("Recycle")
    fun isKidsHomeCacheFresh(maxAgeHours: Int): Boolean {
        return try {
            val ts = getKidsHomeCacheUpdatedAt()
            if (ts <= 0L) return false
            val now = System.currentTimeMillis()
            (now - ts) < (maxAgeHours.toLong() * 3600_000L)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Deletes schedules whose end time has passed, whatever their status, using the real current
     * time in milliseconds with no time-zone shift.
     */
    @SuppressLint("Recycle")
    fun limparAgendamentosVencidos() {
        val db = dbHelper.writableDatabase
        val agora = System.currentTimeMillis()
        db.execSQL("DELETE FROM epg_agendamentos WHERE epg_end < ?", arrayOf(agora))
    }

    /**
     * All channels in case-insensitive name order. Blank names or urls are skipped, but duplicates
     * are kept, unlike the search and favorite lists.
     */
    fun listAllLiveChannels(): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val list = mutableListOf<LiveItem>()
        db.rawQuery("SELECT name, logo, url, epg, category FROM live ORDER BY name COLLATE NOCASE", null).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val epg = c.getString(3) ?: ""
                if (name.isBlank() || url.isBlank()) continue
                val cat = c.getString(4) ?: ""
                list.add(LiveItem(name, logo, url, epg, cat))
            }
        }
        return list
    }

    /**
     * Collects movies and then series whose category contains the provider text. Example: "max"
     * becomes "%MAX%" and matches any category with "MAX" in it after UPPER. Series come back as
     * MovieItem with an empty logo and url.
     */
    fun listByStreaming(provider: String): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val list = mutableListOf<MovieItem>()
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
     * Same filter as listByStreaming, but movies come back as MovieItem and series as SeriesItem
     * in one List<Any>, so callers must check each element's type.
     */
    fun listByStreamingUnified(provider: String): List<Any> {
        val db = dbHelper.readableDatabase
        val list = mutableListOf<Any>()
        val pu = provider.uppercase(Locale.US)
        val like = "%$pu%"

        // Separate seen sets per kind, so a title present as both movie and series appears once of
        // each.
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

    /**
     * Most recently watched live channels first. LIMIT is applied in SQL before blank and
     * duplicate rows are dropped, so fewer than limit items can come back. Of duplicates, the most
     * recent entry is kept.
     */
    fun listContinueWatchingLive(limit: Int): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<LiveItem>()
        val seen = HashSet<String>()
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
                val key = normKey(nome)
                if (seen.contains(key)) continue
                seen.add(key)
                // The stored entry has no EPG, so epg is left empty.
                out += LiveItem(nome, logo, url, "", c.getString(3) ?: "")
            }
        }
        return out
    }

    /**
     * Most recent first with no limit. Duplicate names keep only their newest entry.
     */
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
                val key = normKey(nome)
                if (seen.contains(key)) continue
                seen.add(key)
                out += MovieItem(nome, c.getString(1) ?: "", url, c.getString(3) ?: "")
            }
        }
        return out
    }

    /**
     * Series entries need only a name, since series have no single url. Newest first, deduplicated
     * by normalized name.
     */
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

    /**
     * Full schedule for an exact channel name, earliest start first.
     */
    fun listEPGByChannel(channelName: String): List<EPGItem> {
        val db = dbHelper.readableDatabase
        val list = mutableListOf<EPGItem>()
        db.rawQuery(
            "SELECT title, start_time, end_time, description FROM epg WHERE channel_name=? ORDER BY start_time ASC",
            arrayOf(channelName)
        ).use { c ->
            while (c.moveToNext()) {
                list.add(
                    EPGItem(
                        title = c.getString(0) ?: "",
                        startTime = c.getLong(1),
                        endTime = c.getLong(2),
                        description = c.getString(3) ?: ""
                    )
                )
            }
        }
        return list
    }

    fun listEPGChannels(): List<String> =
        queryList("SELECT DISTINCT channel_name FROM epg ORDER BY channel_name COLLATE NOCASE")

    /**
     * Episodes of one season, ordered by episode number. The season is bound as text. Rows without
     * a url are skipped.
     */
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
                if (url.isBlank()) continue
                list.add(EpisodeItem(s, e, url, logo))
            }
        }

        return list
    }

    /**
     * All seasons of one series, matching the name exactly, ordered by season and then episode.
     */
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
                if (url.isBlank()) continue
                list.add(EpisodeItem(s, e, url, logo))
            }
        }

        return list
    }

    /**
     * Matches loosely in Kotlin instead of SQL: it reads the whole episodes table and keeps rows
     * whose normalized serie or title contains the normalized argument. Example: "Ação" becomes
     * "acao" and matches serie "Acao Total" as well as any title containing "reacao". A blank
     * argument returns every episode with a url.
     */
    fun listEpisodesAllBySerieNorm(serie: String): List<EpisodeItem> {
        val db = dbHelper.readableDatabase
        val list = mutableListOf<EpisodeItem>()
        val needle = normKey(serie)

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

    /**
     * Favorite channels sorted by name and deduplicated by normalized name. The EPG field is left
     * empty.
     */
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
                val key = normKey(nome)
                if (seen.contains(key)) continue
                seen.add(key)
                out += LiveItem(nome, c.getString(1) ?: "", url, "")
            }
        }
        return out
    }

    /**
     * Newest favorites first (criado_em DESC), unlike the live and series favorites, which are
     * sorted by name.
     */
    fun listFavoriteMovies(): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<MovieItem>()
        val seenNames = mutableSetOf<String>()
        db.rawQuery(
            "SELECT nome, logo, url, category FROM favorites WHERE tipo='movie' ORDER BY criado_em DESC",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0).orEmpty()
                val url = c.getString(2).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                val key = normKey(name)
                if (seenNames.contains(key)) continue
                seenNames.add(key)
                out.add(
                    MovieItem(
                        nome = name,
                        logo = c.getString(1).orEmpty(),
                        url = url,
                        category = c.getString(3).orEmpty()
                    )
                )
            }
        }
        return out
    }

    /**
     * Alphabetical by name. Unlike the other favorite lists it does not skip blank names, so one
     * blank entry can appear.
     */
    fun listFavoriteSeries(): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<SeriesItem>()
        val seenNames = mutableSetOf<String>()
        db.rawQuery(
            "SELECT nome, logo, category FROM favorites WHERE tipo='series' ORDER BY nome COLLATE NOCASE",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0).orEmpty()
                val key = normKey(name)
                if (seenNames.contains(key)) continue
                seenNames.add(key)
                out.add(
                    SeriesItem(
                        nome = name,
                        logo = c.getString(1).orEmpty(),
                        category = c.getString(2).orEmpty()
                    )
                )
            }
        }
        return out
    }

    /**
     * Chooses the movie categories treated as kids content by keyword on the normalized name.
     * Example: "Animação Infantil" normalizes to "animacao infantil" and matches "anima". Any
     * category containing a keyword matches, such as "animais" with "anima". The original spelling
     * is returned so it binds exactly in the IN lists.
     */
    fun listKidsMovieCategories(): List<String> {
        ensureKidsIndexes()
        val db = dbHelper.readableDatabase
        val out = mutableListOf<String>()
        db.rawQuery(
            """
            SELECT DISTINCT category
            FROM movies
            WHERE category<>'' 
            ORDER BY category COLLATE NOCASE
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val catOriginal = c.getString(0).orEmpty()
                if (catOriginal.isBlank()) continue

                val cat = normKey(catOriginal)
                val match = cat.contains("infant") ||
                        cat.contains("anima") ||
                        cat.contains("famil") ||
                        cat.contains("kids") ||
                        cat.contains("kid") ||
                        cat.contains("crianca") ||
                        cat.contains("criancas") ||
                        cat.contains("cartoon") ||
                        cat.contains("desenho")

                if (match) out.add(catOriginal)
            }
        }
        return out.toList()
    }

    /**
     * One page of kids movies, grouped by name ignoring case so that case variants collapse into
     * one item. OFFSET counts those groups, not raw rows.
     */
    fun listKidsMoviesPaged(offset: Int, limit: Int): List<MovieItem> {
        ensureKidsIndexes()
        val cats = listKidsMovieCategories()
        if (cats.isEmpty()) return emptyList()

        val placeholders = cats.joinToString(",") { "?" }
        // Binding order is all categories for the IN list, then limit, then offset, matching the
        // placeholders from top to bottom.
        val args = ArrayList<String>().apply { addAll(cats) }
        args.add(limit.toString())
        args.add(offset.toString())

        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(limit)
        // MAX is taken separately for logo, url and movie_id, so a grouped item can combine values
        // from different rows of the same name. category is a bare column, which SQLite fills from
        // one row of the group.
        db.rawQuery(
            """
            SELECT
                name,
                MAX(logo) as logo,
                MAX(url) as url,
                category,
                MAX(movie_id) as movie_id
            FROM movies
            WHERE category IN ($placeholders)
              AND name<>'' AND url<>''
            GROUP BY name COLLATE NOCASE
            ORDER BY name COLLATE NOCASE
            LIMIT ? OFFSET ?
            """.trimIndent(),
            args.toTypedArray()
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0).orEmpty()
                val logo = c.getString(1).orEmpty()
                val url = c.getString(2).orEmpty()
                val category = c.getString(3).orEmpty()
                val movieId = c.getString(4).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                out.add(
                    MovieItem(
                        nome = name,
                        logo = logo,
                        url = url,
                        category = category,
                        movieId = movieId
                    )
                )
            }
        }
        return out
    }

    /**
     * Series version of listKidsMovieCategories, with a broader keyword list that also covers
     * anime and one streaming-service name.
     */
    fun listKidsSeriesCategories(): List<String> {
        ensureKidsIndexes()
        val db = dbHelper.readableDatabase
        val out = mutableListOf<String>()
        db.rawQuery(
            """
            SELECT DISTINCT category
            FROM series
            WHERE category<>'' 
            ORDER BY category COLLATE NOCASE
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val catOriginal = c.getString(0).orEmpty()
                if (catOriginal.isBlank()) continue

                val cat = normKey(catOriginal)
                val match = cat.contains("infant") ||
                        cat.contains("anime") ||
                        cat.contains("anima") ||
                        cat.contains("cartoon") ||
                        cat.contains("desenho") ||
                        cat.contains("kids") ||
                        cat.contains("kid") ||
                        cat.contains("crianca") ||
                        cat.contains("criancas") ||
                        cat.contains("famil") ||
                        cat.contains("family") ||
                        cat.contains("infant") ||
                        cat.contains("crunchyroll")

                if (match) out.add(catOriginal)
            }
        }
        return out.toList()
    }

    /**
     * Series version of listKidsMoviesPaged. It groups by series name ignoring case, and the args
     * are all categories, then limit, then offset.
     */
    fun listKidsSeriesPaged(offset: Int, limit: Int): List<SeriesItem> {
        ensureKidsIndexes()
        val cats = listKidsSeriesCategories()
        if (cats.isEmpty()) return emptyList()

        val placeholders = cats.joinToString(",") { "?" }
        val args = ArrayList<String>().apply { addAll(cats) }
        args.add(limit.toString())
        args.add(offset.toString())

        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(limit)
        db.rawQuery(
            """
            SELECT
                serie,
                MAX(poster) as poster,
                category,
                MAX(series_id) as series_id
            FROM series
            WHERE category IN ($placeholders)
              AND serie<>'' AND series_id<>''
            GROUP BY serie COLLATE NOCASE
            ORDER BY serie COLLATE NOCASE
            LIMIT ? OFFSET ?
            """.trimIndent(),
            args.toTypedArray()
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0).orEmpty()
                val poster = c.getString(1).orEmpty()
                val category = c.getString(2).orEmpty()
                val seriesId = c.getString(3).orEmpty()
                if (name.isBlank() || seriesId.isBlank()) continue
                out.add(
                    SeriesItem(
                        nome = name,
                        logo = poster,
                        category = category,
                        seriesId = seriesId
                    )
                )
            }
        }
        return out
    }

    /**
     * A blank category lists every channel. Otherwise the category must match exactly. Rows with a
     * blank name or url are skipped, and there is no deduplication.
     */
    fun listLiveByCategory(category: String): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<LiveItem>()
        val cursor = if (category.isBlank()) {
            db.rawQuery("SELECT name, logo, url, epg, category FROM live ORDER BY name COLLATE NOCASE", null)
        } else {
            db.rawQuery(
                "SELECT name, logo, url, epg, category FROM live WHERE category=? ORDER BY name COLLATE NOCASE",
                arrayOf(category)
            )
        }

        cursor.use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0).orEmpty()
                // A missing logo becomes an android.resource URI for the app's default channel
                // drawable, so image loaders always get a value.
                val logo = c.getString(1).orEmpty().trim().ifBlank {
                    "android.resource://${appCtx.packageName}/${R.drawable.ic_channel_default}"
                }
                val url = c.getString(2).orEmpty()
                val epg = c.getString(3).orEmpty()
                val cat = c.getString(4).orEmpty()                 // ✅ vem do DB
                if (name.isBlank() || url.isBlank()) continue
                out.add(
                    LiveItem(
                        nome = name,
                        logo = logo,
                        url = url,
                        epg = epg,
                        categoria = cat
                    )
                )
            }
        }
        return out
    }

    /**
     * Despite the name, it reads the local table through listLiveByCategory on a new thread.
     * Errors become an empty list, and onDone runs on that worker thread.
     */
    fun listLiveByCategoryFromApi(category: String, onDone: (List<LiveItem>) -> Unit) {
        thread {
            val out = try {
                listLiveByCategory(category)
            } catch (e: Exception) {
                emptyList()
            }
            onDone(out)
        }
    }

    /**
     * Same behavior as listLiveByCategoryFromApi.
     */
    fun listLiveByCategoryFromDb(category: String, onDone: (List<LiveItem>) -> Unit) {
        thread {
            val out = try {
                listLiveByCategory(category)
            } catch (e: Exception) {
                emptyList()
            }
            onDone(out)
        }
    }
    /**
     * Runs one LIKE query per requested name and keeps the first match, so the output follows the
     * input order. Names are not trimmed. A name that matches nothing, or matches an
     * already-listed channel after normalization, is skipped.
     */
    fun listLiveByNames(names: List<String>): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<LiveItem>()
        val seen = mutableSetOf<String>()
        for (name in names) {
            db.rawQuery(
                "SELECT name, logo, url, epg FROM live WHERE name LIKE ? COLLATE NOCASE LIMIT 1",
                arrayOf("%$name%")
            ).use { c ->
                if (c.moveToFirst()) {
                    val itemName = c.getString(0).orEmpty()
                    val url = c.getString(2).orEmpty()
                    // return@use leaves only this name's cursor block, and the loop continues with
                    // the next name.
                    if (itemName.isBlank() || url.isBlank()) return@use
                    val key = normKey(itemName)
                    if (seen.contains(key)) return@use
                    seen.add(key)
                    out.add(
                        LiveItem(
                            nome = itemName,
                            logo = c.getString(1).orEmpty(),
                            url = url,
                            epg = c.getString(3).orEmpty()
                        )
                    )
                }
            }
        }
        return out
    }

    /**
     * Prefers the user's saved order from live_categories_order. If that table is missing or
     * empty, it returns the distinct non-empty categories of the live table in whatever order
     * SQLite produces.
     */
    fun listLiveCategories(): List<String> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<String>()

        // 1) primeiro, tenta a ordenação salva em live_categories_order
        try {
            db.rawQuery("SELECT nome FROM live_categories_order ORDER BY posicao ASC", null).use { c ->
                while (c.moveToNext()) {
                    val n = c.getString(0).orEmpty()
                    if (n.isNotEmpty()) out.add(n)
                }
            }
            // An existing but empty order table also falls through to the fallback below.
            if (out.isNotEmpty()) return out
        } catch (_: Exception) {
            // tabela pode não existir -> cai no fallback
        }

        // 2) fallback: usa as categorias distintas da live
        return queryList("SELECT DISTINCT category FROM live")
            .filter { it.isNotEmpty() }
    }
    /**
     * Runs listLiveCategories on a new thread, with errors as an empty list. The callback runs on
     * that worker thread.
     */
    fun listLiveCategoriesFromApi(onDone: (List<String>) -> Unit) {
        thread {
            val out = try {
                listLiveCategories()
            } catch (e: Exception) {
                emptyList()
            }
            onDone(out)
        }
    }

    /**
     * Same behavior as listLiveCategoriesFromApi.
     */
    fun listLiveCategoriesFromDb(onDone: (List<String>) -> Unit) {
        thread {
            val out = try {
                listLiveCategories()
            } catch (e: Exception) {
                emptyList()
            }
            onDone(out)
        }
    }

    /**
     * Blocking GET of get_live_categories on the caller's thread. Failures are swallowed, so a
     * failure partway through the array returns the names gathered so far. Entries without
     * category_name throw and end the loop there.
     */
    fun listLiveCategoriesFromXtream(): List<String> {
        val out = mutableListOf<String>()
        try {
            val host = prefsIptv.getString("host", "").orEmpty()
            val user = prefsIptv.getString("user", "").orEmpty()
            val pass = prefsIptv.getString("pass", "").orEmpty()
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()

            // Credentials are URL-encoded. host is used as stored, scheme included.
            val endpoint = "$host/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}&action=get_live_categories"
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"

            val body = conn.inputStream.bufferedReader().readText()
            val arr = JSONArray(body)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                out.add(obj.getString("category_name"))
            }
        } catch (_: Exception) {
            // fallback vazio
        }
        return out
    }
    /**
     * Same saved-order-then-distinct fallback as listLiveCategories, using movie_categories_order,
     * which saveMovieCategoriesOrder creates.
     */
    fun listMovieCategories(): List<String> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<String>()

        try {
            db.rawQuery(
                """
            SELECT nome
            FROM movie_categories_order
            ORDER BY posicao ASC
            """.trimIndent(),
                null
            ).use { c ->
                while (c.moveToNext()) {
                    val n = c.getString(0).orEmpty()
                    if (n.isNotEmpty()) out.add(n)

                }
            }
            if (out.isNotEmpty()) return out
        } catch (_: Exception) {
        }
        return queryList("SELECT DISTINCT category FROM movies")
            .filter { it.isNotEmpty() }
    }

    /**
     * Blocking GET of get_vod_categories, returning the category_name values in server order.
     * Errors return what was collected before the failure.
     */
    fun listMovieCategoriesFromXtream(): List<String> {
        val cats = mutableListOf<String>()
        try {
            val host = prefsIptv.getString("host","") ?: ""
            val user = prefsIptv.getString("user","") ?: ""
            val pass = prefsIptv.getString("pass","") ?: ""
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()
            val url = URL("$host/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}&action=get_vod_categories")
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

    /**
     * Exact category match in name order. seen.add returns true only for a new key, so the first
     * row of each normalized name wins.
     */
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

                if (name.isBlank() || url.isBlank()) continue

                val key = normKey(name)
                if (seen.add(key)) out.add(MovieItem(name, logo, url, rowCategory, movieId))
            }
        }
        return out
    }

    /**
     * Pages through a category's movies, grouped by name ignoring case, so offset and limit count
     * distinct names. Example: offset 40 with limit 20 returns the 41st to 60th names. MAX picks
     * each of logo, url and movie_id separately within a name.
     */
    fun listMoviesByCategoryPaged(category: String, offset: Int, limit: Int): List<MovieItem> {
        ensureMovieIndexes()
        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(limit)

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

                if (name.isBlank() || url.isBlank()) continue
                out.add(MovieItem(name, logo, url, rowCategory, movieId))
            }
        }
        return out
    }

    /**
     * Samples random rows and then drops blanks and duplicates, so the result can be shorter than
     * limit. Any exception yields an empty list.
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
     * Random series sample with the same shrink-after-filter behavior. Items carry no seriesId.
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

    /**
     * Distinct season numbers for an exact series name, ascending.
     */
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

    /**
     * Exact category match. Rows without a series_id are skipped, and normalized duplicates keep
     * the first in name order.
     */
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

                if (serie.isBlank() || seriesId.isBlank()) continue

                val key = normKey(serie)
                if (seen.add(key)) out.add(SeriesItem(serie, poster, rowCategory, seriesId))
            }
        }
        return out
    }

    /**
     * Series version of listMoviesByCategoryPaged. Paging counts case-insensitive series names.
     */
    fun listSeriesByCategoryPaged(category: String, offset: Int, limit: Int): List<SeriesItem> {
        ensureSeriesIndexes()
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(limit)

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

    /**
     * Series whose category contains the provider text after upper-casing, deduplicated by
     * normalized name. Items have an empty logo and no seriesId.
     */
    fun listSeriesByStreaming(provider: String): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<SeriesItem>()
        val seen = hashSetOf<String>()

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
                if (seen.add(k)) out.add(SeriesItem(serie, "", category))
            }
        }
        return out
    }

    /**
     * Saved order from series_categories_order when present and non-empty, otherwise the distinct
     * non-empty categories of the series table.
     */
    fun listSeriesCategories(): List<String> {
        val db = dbHelper.readableDatabase
        val cats = mutableListOf<String>()

        try {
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

    /**
     * Blocking GET of get_series_categories. Errors return whatever names were read before the
     * failure.
     */
    fun listSeriesCategoriesFromXtream(): List<String> {
        val cats = mutableListOf<String>()
        try {
            val host = prefsIptv.getString("host","") ?: ""
            val user = prefsIptv.getString("user","") ?: ""
            val pass = prefsIptv.getString("pass","") ?: ""
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()
            val url = URL("$host/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}&action=get_series_categories")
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

    /**
     * Only pending schedules (status AGENDADO) whose end has not passed, earliest start first.
     * "Now" is the plain current time in milliseconds.
     */
    fun listarAgendamentosEPG(): List<EPGAgendamento> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<EPGAgendamento>()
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
                // EPGAgendamento is built positionally, so the column order in the SELECT must
                // stay in step with its constructor.
                out.add(EPGAgendamento(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "", c.getString(4) ?: "", c.getLong(5), c.getLong(6), c.getString(7) ?: ""))
            }
        }
        return out
    }

    /**
     * Flags a schedule as done. listarAgendamentosEPG then omits it, while
     * limparAgendamentosVencidos still removes it once it has ended.
     */
    fun marcarAgendamentoExecutado(id: Long) {
        dbHelper.writableDatabase.execSQL("UPDATE epg_agendamentos SET status='EXECUTADO' WHERE id=?", arrayOf(id))
    }

    /**
     * Stores a watched mark under the trimmed series name. Blank names and non-positive numbers
     * are ignored. Through UNIQUE(serie, season, episode), CONFLICT_REPLACE swaps an existing mark
     * for a new row with a fresh watched_at.
     */
    fun markEpisodeWatched(serie: String, season: Int, episode: Int) {
        ensureEpisodesWatchedTable()
        val safeSerie = serie.trim()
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

    /**
     * Removes the entries matching this type and url; other entries for the same name with a
     * different url stay.
     */
    fun removeContinueWatching(tipo: String, url: String) {
        val db = dbHelper.writableDatabase
        db.execSQL("DELETE FROM continue_watching WHERE tipo=? AND url=?", arrayOf(tipo, url))
    }

    /**
     * Schedules a programme recording. Any earlier schedule for the same channel url and start
     * time is deleted first, so scheduling again replaces it instead of duplicating it. New rows
     * start with status AGENDADO.
     */
    fun salvarAgendamentoEPG(canalNome: String, canalLogo: String, canalUrl: String, titulo: String, inicio: Long, fim: Long) {
        val db = dbHelper.writableDatabase
        // arrayOf<Any> is needed because the bind arguments mix a String and a Long.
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

    /**
     * Updates every channel row whose name equals channelName exactly. An unknown name changes
     * nothing.
     */
    fun saveChannelEPG(channelName: String, epg: String) {
        dbHelper.writableDatabase.execSQL("UPDATE live SET epg=? WHERE name=?", arrayOf(epg, channelName))
    }

    /**
     * Inserts with CONFLICT_REPLACE, so a row that clashes with a unique constraint is replaced.
     * last_watched is set to the current time, which the continue-watching lists sort by.
     */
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
     * Stores one channel's EPG JSON under its trimmed key and stamps it with the current time,
     * which drives isEpgHttpCacheFresh. A blank key or blank JSON stores nothing. Errors are
     * swallowed.
     */
    fun saveEpgHttpCache(channelKey: String, channelName: String, json: String) {
        try {
            if (channelKey.isBlank() || json.isBlank()) return
            ensureEpgHttpCacheTable()
            val db = dbHelper.writableDatabase
            val values = ContentValues().apply {
                put("channel_key", channelKey.trim())
                put("channel_name", channelName.trim())
                put("epg_json", json)
                put("updated_at", System.currentTimeMillis())
            }
            db.insertWithOnConflict("epg_http_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (_: Exception) { }
    }

    /**
     * There is only one kids cache row. Replacing it refreshes updated_at, so isKidsHomeCacheFresh
     * restarts its age from this call.
     */
    fun saveKidsHomeCache(json: String) {
        try {
            ensureKidsCacheTable()
            val values = ContentValues().apply {
                put("cache_key", "kids_home")
                put("cache_json", json)
                put("updated_at", System.currentTimeMillis())
            }
            dbHelper.writableDatabase.insertWithOnConflict("kids_home_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (_: Exception) {
        }
    }

    /**
     * Keeps a single day of games data: every old row is deleted, then today's UTC date is stored
     * as the key that getCachedJogosHoje looks for.
     */
    fun saveJogosHoje(json: String) {
        val utc = TimeZone.getTimeZone("UTC")
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fmt.timeZone = utc
        val day = fmt.format(Date())

        val db = dbHelper.writableDatabase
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
        // Rewrites the whole live category order inside one transaction. Each name's position is
        // its list index, so position 0 sorts first.
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM live_categories_order")
            // One compiled INSERT is reused, with bindings cleared before each row.
            val stmt = db.compileStatement(
                "INSERT INTO live_categories_order(nome, posicao) VALUES(?,?)"
            )
            lista.forEachIndexed { i, nome ->
                stmt.clearBindings()
                stmt.bindString(1, nome)
                stmt.bindLong(2, i.toLong())
                stmt.executeInsert()
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            db.close()
        }
    }

    /**
     * Creates the order table on first use, then rewrites it in one transaction. nome is the
     * primary key, so a repeated name throws a constraint error and the transaction rolls back the
     * whole rewrite.
     */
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

    /**
     * Sets the poster on every movie row with this exact name, including duplicates in other
     * categories.
     */
    fun saveMoviePoster(title: String, poster: String) {
        val db = dbHelper.writableDatabase
        val cv = ContentValues().apply {
            put("poster", poster)
        }
        db.update("movies", cv, "name=?", arrayOf(title))
    }

    /**
     * Series version of saveMovieCategoriesOrder. Repeated names also abort the whole rewrite.
     */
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

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * getSeriesInfoCache sees the value immediately.
     */
    fun saveSeriesInfoCache(seriesId: String, json: String) {
        try {
            appCtx.getSharedPreferences("series_info_cache", Context.MODE_PRIVATE)
                .edit()
                .putString(seriesId, json)
                .apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Sets the poster on every series row whose name matches exactly.
     */
    fun saveSeriesPoster(serie: String, poster: String) {
        val db = dbHelper.writableDatabase
        val cv = ContentValues().apply {
            put("poster", poster)
        }
        db.update("series", cv, "serie=?", arrayOf(serie))
    }

    /**
     * Case-insensitive substring search over programme titles across all channels, earliest first,
     * capped at 500 rows. The result does not say which channel a programme belongs to.
     */
    fun searchEPG(query: String): List<EPGItem> {
        val q = query.trim()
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
                        startTime = c.getLong(1),
                        endTime = c.getLong(2),
                        description = c.getString(3) ?: ""
                    )
                )
            }
        }
        return out
    }


    /**
     * Kids movie search, one page at a time. The binding order must be the categories, then the
     * pattern, then limit, then offset, matching the SQL placeholders from top to bottom, which is
     * why the list holds cats.size + 3 entries.
     */
    fun searchKidsMoviesPaged(query: String, offset: Int, limit: Int): List<MovieItem> {
        ensureKidsIndexes()
        val cats = listKidsMovieCategories()
        if (cats.isEmpty()) return emptyList()
        val qq = "%${query.trim()}%"
        val placeholders = cats.joinToString(",") { "?" }
        val args = java.util.ArrayList<String>(cats.size + 3)
        args.addAll(cats)
        args.add(qq)
        args.add(limit.toString())
        args.add(offset.toString())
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
                if (name.isBlank() || url.isBlank()) continue
                out.add(
                    MovieItem(
                        nome = name,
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

    /**
     * Series version of searchKidsMoviesPaged, with the same argument order.
     */
    fun searchKidsSeriesPaged(query: String, offset: Int, limit: Int): List<SeriesItem> {
        ensureKidsIndexes()
        val cats = listKidsSeriesCategories()
        if (cats.isEmpty()) return emptyList()
        val qq = "%${query.trim()}%"
        val placeholders = cats.joinToString(",") { "?" }
        val args = java.util.ArrayList<String>(cats.size + 3)
        args.addAll(cats)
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
                if (serie.isBlank() || sid.isBlank()) continue
                out.add(
                    SeriesItem(
                        nome = serie,
                        logo = c.getString(1) ?: "",
                        category = c.getString(2) ?: "",
                        seriesId = sid
                    )
                )
            }
        }
        return out
    }

    /**
     * The 1200-row cap applies before blank and duplicate rows are dropped, so very broad queries
     * can return fewer distinct channels than actually match.
     */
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
                val nk = normKey(name)
                if (seen.contains(nk)) continue
                seen.add(nk)
                out.add(
                    LiveItem(
                        nome = name,
                        logo = c.getString(1) ?: "",
                        url = url,
                        epg = c.getString(3) ?: ""
                    )
                )
            }
        }
        return out
    }

    /**
     * Unpaged movie search with the same 1200-row cap applied before normalized deduplication.
     */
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
                        nome = name,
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

    /**
     * Paged movie search, grouped by name ignoring case, so consecutive pages do not repeat a
     * name. It is the list that countSearchMovies totals.
     */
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
                        nome = name,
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

    /**
     * Unpaged series search, capped at 1200 rows before dropping rows without a series_id and
     * normalized duplicates.
     */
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
                        nome = serie,
                        logo = c.getString(1) ?: "",
                        category = c.getString(2) ?: "",
                        seriesId = sid
                    )
                )
            }
        }
        return out
    }

    /**
     * Paged series search, grouped by name ignoring case, matching what countSearchSeries counts.
     */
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
                        nome = serie,
                        logo = c.getString(1) ?: "",
                        category = c.getString(2) ?: "",
                        seriesId = sid
                    )
                )
            }
        }
        return out
    }

    // Favoritos
    fun toggleFavorite(type: String, name: String, logo: String, url: String, category: String): Boolean {
        val db = dbHelper.writableDatabase
        val c = db.rawQuery("SELECT id FROM favorites WHERE tipo=? AND url=? LIMIT 1", arrayOf(type, url))
        val exists = c.moveToFirst()
        c.close()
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

    /**
     * Removes one watched mark, applying the same trimming and positive-number checks as
     * markEpisodeWatched, so it finds the row that method stored.
     */
    fun unmarkEpisodeWatched(serie: String, season: Int, episode: Int) {
        ensureEpisodesWatchedTable()
        val serieClean = serie.trim()
        if (serieClean.isEmpty() || season <= 0 || episode <= 0) return
        dbHelper.writableDatabase.execSQL(
            "DELETE FROM episodes_watched WHERE serie=? AND season=? AND episode=?",
            arrayOf(serieClean, season.toString(), episode.toString())
        )
    }

}
