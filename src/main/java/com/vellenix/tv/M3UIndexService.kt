/*
 * Rebuilds the local SQLite catalogue from the playlist file saved in app storage. It sorts each
 * stream into a live, movie or series-episode row and writes the rows with batched multi-row
 * INSERT statements inside one transaction. Each #EXTINF line leaves a pending name, logo and
 * group, and the next stream URL line uses them up. Series names are split into a title and a
 * season/episode pair, and each distinct title and category pair is gathered for a final series
 * insert. Progress and run state go to the "iptv" shared preferences throughout. After a
 * successful commit, missing series posters are looked up on TMDB and EPGCacheService is started.
 */
package com.vellenix.tv

import android.app.IntentService
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.net.URLEncoder
import java.util.Locale
import java.util.regex.Pattern

/**
 * IntentService calls onHandleIntent on a worker thread, one intent at a time, so the blocking
 * file, database and network work below runs off the main thread.
 */
class M3UIndexService : IntentService("M3UIndexService") {

    private val TMDB_KEY = "YOUR_TMDB_API_KEY"

    private val rxName  = Pattern.compile("""tvg-name="([^"]+)""")
    private val rxLogo  = Pattern.compile("""tvg-logo="([^"]+)""")
    private val rxGroup = Pattern.compile("""group-title="([^"]+)""")
    /**
     * rxSE1 matches tokens such as "S02E05" in any case; rxSE2 matches a digit run, an "x", then a
     * digit run, as in "2x05".
     */
    private val rxSE1   = Pattern.compile("""S(\d+)E(\d+)""", Pattern.CASE_INSENSITIVE)
    private val rxSE2   = Pattern.compile("""(\d+)x(\d+)""")

    private val http = OkHttpClient()

    /**
     * Removes SxxEyy tokens first, then NxM tokens, then "EP" plus digits, and trims the result.
     * "Dark S01E03" becomes "Dark", but "Dark S01E03 Final" becomes "Dark  Final" because inner
     * spaces are kept.
     */
    private fun cleanSerie(s: String) = Pattern.compile("""EP\s*\d+""", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        .matcher(rxSE2.matcher(rxSE1.matcher(s).replaceAll("")).replaceAll("")).replaceAll("").trim()

    /**
     * The group title is checked before the URL, so a "Séries" group with an .mp4 link is a
     * series. A "Filmes" group with a .mkv link is a movie, and anything else is live.
     */
    private fun detectType(cat: String, url: String): String {
        val c = cat.lowercase(Locale.US); val u = url.lowercase(Locale.US)
        return when {
            c.contains("serie") || c.contains("series") || c.contains("série") -> "series"
            u.endsWith(".mp4")||u.endsWith(".mkv")||u.endsWith(".avi")||u.endsWith(".m4v") -> "movie"
            else -> "live"
        }
    }

    /**
     * Returns capture group 1 of the first match, or null when nothing matches.
     */
    private fun extract(pat: Pattern, src: String): String? { val m=pat.matcher(src); return if(m.find()) m.group(1) else null }
    /**
     * SxxEyy wins over NxM. A name with neither pattern gets season 1, episode 1, so unnumbered
     * episodes of one title share that pair.
     */
    private fun extractSE(name: String): Pair<Int, Int> {
        var m = rxSE1.matcher(name); if (m.find()) return Pair(m.group(1).toInt(), m.group(2).toInt())
        m = rxSE2.matcher(name); if (m.find()) return Pair(m.group(1).toInt(), m.group(2).toInt())
        return Pair(1, 1)
    }

    /**
     * Holds the logo and category for one series key; a later episode with the same key replaces
     * the entry, so the last logo seen is the one kept.
     */
    data class SerieMeta(val logo: String, val cat: String)

    /**
     * Doubles single quotes so a value stays inside the '...' literals built below: O'Neil is
     * written as 'O''Neil'.
     */
    private fun esc(s: String) = s.replace("'", "''")

    /**
     * Each tuple is appended with a trailing comma, and dropping the last character makes the
     * statement valid. Resetting the buffer and count makes the next row write the INSERT header
     * again. The movie and episode flushes below follow the same steps.
     */
    private fun flushLive(count: IntArray, sb: StringBuilder, db: SQLiteDatabase) {
        if (count[0] > 0) { sb.setLength(sb.length - 1); db.execSQL(sb.toString()); sb.setLength(0); count[0] = 0 }
    }
    private fun flushMovie(count: IntArray, sb: StringBuilder, db: SQLiteDatabase) {
        if (count[0] > 0) { sb.setLength(sb.length - 1); db.execSQL(sb.toString()); sb.setLength(0); count[0] = 0 }
    }
    private fun flushEp(count: IntArray, sb: StringBuilder, db: SQLiteDatabase) {
        if (count[0] > 0) { sb.setLength(sb.length - 1); db.execSQL(sb.toString()); sb.setLength(0); count[0] = 0 }
    }

    /**
     * c is a one-element holder shared across calls. Values are clamped to 0..99, so 100 is only
     * written at the end of a successful run, and a write happens only when the value grows.
     * Progress therefore never goes back, and preferences are not rewritten for every URL whose
     * whole percent is unchanged.
     */
    private fun setPercent(c: IntArray, prefs: SharedPreferences, p: Int) {
        val newP = p.coerceIn(0, 99)
        if (newP > c[0]) { c[0] = newP; prefs.edit().putInt("download_percent", newP).putString("download_phase", "index").apply() }
    }

    /**
     * Handles at most 50 series with no poster per run. Any failure while handling one series
     * stores the no-poster marker, and a failure to open the repository or database just returns.
     * Because it runs before the final state is written, its network calls and pauses delay the
     * "done" phase.
     */
    private fun precacheSeriesPosters() {
        val repo = try { IPTVRepo(this) } catch (e: Exception) { return }
        val db   = try { IPTVDb(this).readableDatabase } catch (e: Exception) { return }
        try {
            db.rawQuery("SELECT serie FROM series WHERE poster IS NULL OR poster='' LIMIT 50", null).use { c ->
                while (c.moveToNext()) {
                    val serie = c.getString(0) ?: continue
                    try {
                        val query = URLEncoder.encode(serie, "UTF-8")
                        val url   = "https://api.themoviedb.org/3/search/tv?api_key=$TMDB_KEY&query=$query"
                        // A missing body skips the series without a marker, so the series is
                        // picked up again on a later run.
                        val resp  = http.newCall(Request.Builder().url(url).build()).execute().body ?: continue
                        val body  = resp.string()
                        val json  = JSONObject(body)
                        val results = json.optJSONArray("results") ?: continue
                        // An empty result or a missing or null poster_path stores the marker so the
                        // series is skipped on later runs.
                        if (results.length() == 0) { repo.saveSeriesPoster(serie, "__NO_POSTER__"); continue }
                        // The isNull check is needed because org.json's optString turns a JSON
                        // null into the text "null", which would pass the emptiness test.
                        val posterPath = if (results.getJSONObject(0).isNull("poster_path")) "" else results.getJSONObject(0).optString("poster_path")
                        if (posterPath.isNullOrEmpty()) { repo.saveSeriesPoster(serie, "__NO_POSTER__"); continue }
                        // The poster path is appended to the w342 image base. A path that starts
                        // with a slash therefore gives a full image address. The 400 ms pause
                        // follows only a saved poster.
                        repo.saveSeriesPoster(serie, "https://image.tmdb.org/t/p/w342$posterPath")
                        Thread.sleep(400)
                    } catch (e: Exception) { repo.saveSeriesPoster(serie, "__NO_POSTER__") }
                }
            }
        } catch (e: Exception) {
            // Poster pre-caching is best-effort
        } finally {
            try { db.close() } catch (e: Exception) { }
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // Marks the cache not ready and the run active before any work starts.
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        prefs.edit()
            .putBoolean("cache_pronto", false)
            .putBoolean("download_running", true)
            .putString("download_phase", "index")
            .apply()

        val file = File(filesDir, "lista.m3u")
        // A missing file, or one under 1000 bytes, counts as no list. State is reset to done at 0
        // and the existing tables are left as they are.
        if (!file.exists() || file.length() < 1000L) {
            prefs.edit()
                .putBoolean("download_running", false)
                .putBoolean("cache_pronto", false)
                .putString("download_phase", "done")
                .putInt("download_percent", 0)
                .apply()
            return
        }

        // The first pass counts stream lines with the same prefixes as the second pass, to use as
        // the progress denominator. coerceAtLeast(1) prevents division by zero. URL lines without
        // a preceding #EXTINF are counted here but skipped later.
        val approxLines = BufferedReader(FileReader(file)).use { reader ->
            var count = 0
            var line = reader.readLine()
            while (line != null) {
                val t = line.trim()
                if (t.startsWith("http") || t.startsWith("rtmp") || t.startsWith("rtsp")) count++
                line = reader.readLine()
            }
            count
        }.coerceAtLeast(1)

        val lastPercent = IntArray(1)
        // Seeding from the stored value means only higher percentages are written. A stored 100 is
        // clamped to 99, so in that case no intermediate value is written.
        lastPercent[0] = prefs.getInt("download_percent", 0).coerceIn(0, 99)

        val db = IPTVDb(this).writableDatabase
        try {
            // A query's cursor runs its statement only when stepped.
            db.rawQuery("PRAGMA journal_mode=WAL",       null).use { it.moveToFirst() }
            db.rawQuery("PRAGMA synchronous=OFF",        null).use { it.moveToFirst() }
            db.rawQuery("PRAGMA temp_store=MEMORY",      null).use { it.moveToFirst() }
            db.rawQuery("PRAGMA cache_size=200000",      null).use { it.moveToFirst() }

            // The clear is committed in its own transaction. If the insert transaction then fails,
            // the tables stay empty.
            db.beginTransaction()
            try {
                db.execSQL("DELETE FROM live")
                db.execSQL("DELETE FROM movies")
                db.execSQL("DELETE FROM series")
                db.execSQL("DELETE FROM episodes")
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }

            // Every insert and the series pass share this transaction, so they commit together or
            // roll back together.
            db.beginTransaction()
            try {
                setPercent(lastPercent, prefs, 10)
                // 1 shl 20 is 1,048,576 characters of starting capacity; the buffers grow beyond
                // that when needed.
                val liveSB = StringBuilder(1 shl 20)
                val movieSB = StringBuilder(1 shl 20)
                // Keys have the form "title|category", so the same title under two groups produces
                // two series rows.
                val serieSeen = HashMap<String, SerieMeta>(20000)
                val epSB = StringBuilder(1 shl 20)

                val liveCount = IntArray(1)
                val movieCount = IntArray(1)
                val epCount = IntArray(1)

                var linesDone = 0
                // These hold the latest #EXTINF attributes until a URL line uses them. They are
                // then cleared, so a URL with no #EXTINF of its own is skipped.
                var pendingName: String? = null; var pendingLogo: String? = null; var pendingCat: String? = null

                BufferedReader(FileReader(file)).forEachLine { raw ->
                    val line = raw.trim()
                    when {
                        line.startsWith("#EXTINF") -> {
                            // Without tvg-name, the text after the last comma is used: '#EXTINF:-1
                            // group-title="News",Channel 5' gives "Channel 5". A line with no
                            // comma is used whole.
                            pendingName = extract(rxName, line) ?: run { val ci=line.lastIndexOf(",", line.lastIndex); if(ci==-1) line else line.substring(ci+1) }
                            pendingLogo = extract(rxLogo, line) ?: ""
                            pendingCat  = extract(rxGroup, line)?.takeIf{it.isNotBlank()} ?: "Outros"
                        }
                        line.startsWith("http") || line.startsWith("rtmp") || line.startsWith("rtsp") -> {
                            val n = pendingName
                            // return@forEachLine skips only this line, like continue.
                            if (n == null) return@forEachLine
                            val l = pendingLogo ?: ""; val c = pendingCat ?: "Outros"
                            val url = line
                            linesDone++

                            val p = 10 + ((linesDone.toFloat() / approxLines) * 70f).toInt()
                            setPercent(lastPercent, prefs, p)

                            when (detectType(c, url)) {
                                "live" -> {
                                    // The header is written only when the batch is empty. At 500
                                    // rows the batch is run and cleared. The epg column is left
                                    // empty.
                                    if (liveCount[0] == 0) liveSB.append("INSERT INTO live(name,logo,url,category,epg) VALUES")
                                    liveSB.append("('${esc(n)}','${esc(l)}','${esc(url)}','${esc(c)}',''),")
                                    liveCount[0]++
                                    if (liveCount[0] == 500) flushLive(liveCount, liveSB, db)
                                }
                                "movie" -> {
                                    if (movieCount[0] == 0) movieSB.append("INSERT INTO movies(name,logo,url,category) VALUES")
                                    movieSB.append("('${esc(n)}','${esc(l)}','${esc(url)}','${esc(c)}'),")
                                    movieCount[0]++
                                    if (movieCount[0] == 500) flushMovie(movieCount, movieSB, db)
                                }
                                "series" -> {
                                    // "Dark S01E03" is stored with the title "Dark", season 1,
                                    // episode 3.
                                    val serie = cleanSerie(n)
                                    val se = extractSE(n)
                                    val s = se.first; val e = se.second

                                    serieSeen["$serie|$c"] = SerieMeta(l, c)

                                    if (epCount[0] == 0) epSB.append("INSERT INTO episodes(serie,season,episode,logo,url,category) VALUES")
                                    epSB.append("('${esc(serie)}',$s,$e,'${esc(l)}','${esc(url)}','${esc(c)}'),")
                                    epCount[0]++
                                    if (epCount[0] == 500) flushEp(epCount, epSB, db)
                                }
                            }
                            pendingName = null; pendingLogo = null; pendingCat = null
                        }
                    }
                }

                // Writes the remaining partial batches, each under 500 rows, before the series
                // pass.
                flushLive(liveCount, liveSB, db)
                flushMovie(movieCount, movieSB, db)
                flushEp(epCount, epSB, db)
                setPercent(lastPercent, prefs, 90)

                val serieSB = StringBuilder(1 shl 20)
                var serieCount = 0
                for ((key, meta) in serieSeen) {
                    // The key ends with "|" and the category, and the name may hold a bar of its own.
                    val parts = listOf(key.removeSuffix("|${meta.cat}"), meta.cat)
                    val serie = parts[0]
                    val cat = if (parts.size > 1) parts[1] else meta.cat
                    // OR IGNORE drops rows that break a uniqueness constraint on the series table
                    // instead of failing the whole batch. The title is also written as series_id.
                    if (serieCount == 0) serieSB.append("INSERT OR IGNORE INTO series(serie,logo,category,series_id) VALUES")
                    serieSB.append("('${esc(serie)}','${esc(meta.logo)}','${esc(cat)}','${esc(serie)}'),")
                    serieCount++
                    if (serieCount == 500) { serieSB.setLength(serieSB.length-1); db.execSQL(serieSB.toString()); serieSB.setLength(0); serieCount=0 }
                }
                if (serieCount > 0) { serieSB.setLength(serieSB.length-1); db.execSQL(serieSB.toString()) }

                // This is reached only if every batch ran. Any exception ends the transaction
                // without it, rolling back all inserts before the outer catch runs.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            // Pré-carrega posters TMDB silenciosamente após indexação
            precacheSeriesPosters()

            // The final state is written only after posters are fetched. The update time is stored
            // in milliseconds since the epoch.
            prefs.edit()
                .putInt("download_percent", 100)
                .putString("download_phase", "done")
                .putBoolean("cache_pronto", true)
                .putBoolean("download_running", false)
                .putLong("last_auto_home_update_at", System.currentTimeMillis())
                .putBoolean("download_just_finished", true)
                .apply()
            // With the catalogue in place, the panel's guide is downloaded (EPGCacheService, then the epg table).
            startService(Intent(this, EPGCacheService::class.java))
        } catch (e: Exception) {
            // Any failure leaves the cache marked not ready at 0 percent. The catalogue may be
            // empty, because the clear was already committed.
            prefs.edit()
                .putBoolean("cache_pronto", false)
                .putBoolean("download_running", false)
                .putString("download_phase", "done")
                .putInt("download_percent", 0)
                .apply()
        } finally {
            // Runs on both the success and the failure path.
            try { db.close() } catch (e: Exception) { }
        }
    }
}
