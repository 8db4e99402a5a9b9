/*
 * Runs as a foreground service that rebuilds the local SQLite catalogue of live channels, movies
 * and series from JSON lists cached earlier, either in files or in the "iptv" SharedPreferences.
 * onStartCommand posts an ongoing notification and hands the service and those preferences to a
 * MultiTaskRunnable on a new thread. runIndexing calls indexFromCachedJson, records the outcome as
 * cache_pronto and download_* flags, and then stops the service. Indexing empties the live, movies
 * and series tables and then fills them one type at a time through a compiled INSERT in batched
 * transactions, raising the notification percentage from 82 towards 99. Each JSON record is read
 * leniently: several alternative key names are tried in order, category ids are turned into names
 * through a map built from the matching category list, and stream URLs are taken from the record
 * or assembled from host, user and pass.
 */
package com.vellenix.tv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Nothing binds to this service, so work is driven only by onStartCommand and the static
 * runIndexing. They share state only through the "iptv" SharedPreferences and the IPTVDb database.
 */
class M3UIndexForegroundService : Service() {

    companion object {
        private const val TAG = "M3UIndexService"

        private const val CHANNEL_ID = "m3u_index"
        /**
         * startForeground and updateProgress both post under this id, so each progress update
         * replaces the foreground notification instead of adding a second one.
         */
        private const val NOTIF_ID = 911

        /**
         * with(service) makes startService, stopForeground and stopSelf act on the service passed
         * in. Whether indexing succeeds, fails or throws, this method always ends by removing the
         * foreground notification and stopping the service.
         */
        @JvmStatic
        fun runIndexing(service: M3UIndexForegroundService, prefs: SharedPreferences) = with(service) {
            try {
                // ok is true only when at least one of the three tables holds rows after indexing.
                val ok = indexFromCachedJson(prefs)
                val ed = prefs.edit()
                ed.putBoolean("cache_pronto", ok)
                ed.putBoolean("download_running", false)
                ed.putString("download_phase", "done")
                // On success the percent jumps to 100 and download_error is emptied, so readers
                // can treat a blank value as no error. On failure the percent resets to 0.
                ed.putInt("download_percent", if (ok) 100 else 0)
                ed.putString("download_error", if (ok) "" else "index_failed")

                // The auto-update timestamps are stamped only on success, so a failed run does not
                // count as that day's refresh.
                if (ok) {
                    val now = System.currentTimeMillis()
                    ed.putLong("last_auto_home_update_at", now)
                    // The day key uses the yyyy-MM-dd pattern, so every run on the same day yields
                    // the same string. It is empty if formatting throws.
                    ed.putString("last_auto_update_day", formatDayKey(now))
                    ed.putBoolean("download_just_finished", true)
                }
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // EPG service started next already sees the new flags.
                ed.apply()
                // With the catalogue in place, the panel's guide is downloaded (EPGCacheService, then the epg table).
                if (ok) startService(Intent(this, EPGCacheService::class.java))
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "OOM no indexador", e)
                prefs.edit()
                    .putBoolean("cache_pronto", false)
                    .putBoolean("download_running", false)
                    .putString("download_phase", "done")
                    .putInt("download_percent", 0)
                    .putString("download_error", "index_oom")
                    .apply()
            } catch (e: Exception) {
                // This branch also receives the exceptions that the index* methods rethrow after
                // ending their open transactions.
                Log.e(TAG, "Erro no indexador", e)
                prefs.edit()
                    .putBoolean("cache_pronto", false)
                    .putBoolean("download_running", false)
                    .putString("download_phase", "done")
                    .putInt("download_percent", 0)
                    .putString("download_error", "index_exception")
                    .apply()
            }
            // Failures from stopForeground are ignored so that stopSelf is still reached.
            try {
                // From API 24 the flag form is used; STOP_FOREGROUND_REMOVE drops the
                // notification, as stopForeground(true) does on older releases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    stopForeground(Service.STOP_FOREGROUND_REMOVE)
                } else {
                    @Suppress("DEPRECATION")
                    stopForeground(true)
                }
            } catch (_: Exception) {}
            stopSelf()
        }
    }

    /**
     * Returning null means clients can only start the service, never bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The "iptv" preferences hold the host and credentials, the cache locations, and the status
     * flags that runIndexing writes.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)

        ensureChannel()
        // The service enters the foreground before any work begins. The first notification shows
        // 80 in the generic "index" phase, which buildNotification renders as "Indexando 80%".
        startForeground(NOTIF_ID, buildNotification(80, "index"))

        // Database and JSON work run on a plain new thread, away from the main thread. Each start
        // command launches another thread.
        Thread(MultiTaskRunnable(this, 17, prefs)).start()

        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service, so an interrupted index is not resumed automatically.
        return START_NOT_STICKY
    }

    /**
     * The phase picks the title text, and any unknown phase falls back to the generic label. The
     * percent is inserted as given, without clamping.
     */
    private fun buildNotification(percent: Int, phase: String): Notification {
        val title = when (phase) {
            "live" -> "Indexando canais ao vivo... $percent%"
            "vod" -> "Indexando filmes... $percent%"
            "series" -> "Indexando séries... $percent%"
            else -> "Indexando $percent%"
        }

        // setOngoing keeps the notification from being swiped away. setOnlyAlertOnce keeps the
        // repeated progress updates silent.
        val baseBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("THEFULL TV")
            .setContentText(title)
            .setOnlyAlertOnce(true)
            .setOngoing(true)

        return baseBuilder.build()
    }

    /**
     * The notification is rebuilt and reposted under NOTIF_ID. Errors are swallowed so that a
     * notification failure never aborts indexing.
     */
    private fun updateProgress(percent: Int, phase: String) {
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, buildNotification(percent, phase))
        } catch (_: Exception) {}
    }

    private fun ensureChannel() {
        // Notification channels exist only from API 26; earlier releases ignore CHANNEL_ID in the
        // builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // IMPORTANCE_LOW shows the notification without sound. Creating the channel again with the
        // same id on later runs does not add a duplicate.
        val channel = NotificationChannel(CHANNEL_ID, "Indexação", NotificationManager.IMPORTANCE_LOW)
        nm.createNotificationChannel(channel)
    }

    /**
     * Category lists are turned into id-to-name maps first, so each item can be labelled while the
     * item arrays are walked once. Returns true if any table has rows afterwards.
     */
    private fun indexFromCachedJson(prefs: SharedPreferences): Boolean {
        // Trailing slashes are trimmed so that joining "$host/live/..." does not produce a double
        // slash.
        val host = (prefs.getString("host", "") ?: "").trim().trimEnd('/')
        val user = (prefs.getString("user", "") ?: "").trim()
        val pass = (prefs.getString("pass", "") ?: "").trim()

        // Each read prefers a file whose path is stored under the first key and falls back to JSON
        // stored directly under the second key.
        val liveCatJson = readCacheText(prefs, "cache_live_cat_path", "cache_live_cat")
        val vodCatJson = readCacheText(prefs, "cache_vod_cat_path", "cache_vod_cat")
        val serCatJson = readCacheText(prefs, "cache_series_cat_path", "cache_series_cat")

        val liveJson = readCacheText(prefs, "cache_live_path", "cache_live_json")
        val vodJson = readCacheText(prefs, "cache_vod_path", "cache_vod_json")
        val serJson = readCacheText(prefs, "cache_series_path", "cache_series_json")

        // mapCats uses these names when a category entry has an id but no name.
        val liveFallbackCategory = "Outros"
        val vodFallbackCategory = "Filmes"
        val serFallbackCategory = "Séries"

        val liveCatMap = mapCats(liveCatJson, liveFallbackCategory)
        val vodCatMap = mapCats(vodCatJson, vodFallbackCategory)
        val serCatMap = mapCats(serCatJson, serFallbackCategory)

        // The database is closed in the outer finally, after all three types are done.
        val helper = IPTVDb(this)
        val db = helper.writableDatabase

        try {
            // All three tables are emptied in one committed transaction before any insert. If a
            // later step throws, the tables hold only the batches committed in this run, with no
            // old rows.
            try {
                db.beginTransaction()
                db.delete("live", null, null)
                db.delete("movies", null, null)
                db.delete("series", null, null)
                db.setTransactionSuccessful()
            } finally {
                try { db.endTransaction() } catch (_: Exception) {}
            }

            // IMPORTANT: indexar um tipo por vez
            updateProgress(82, "live")
            // The types are indexed strictly one after another, each from its own parsed array.
            // The gc hint between them lets the runtime reclaim the previous array before the next
            // one is parsed.
            val insertedLive = indexLive(db, liveJson, liveCatMap, host, user, pass)
            try { System.gc() } catch (_: Exception) {}

            updateProgress(88, "vod")
            val insertedVod = indexVod(db, vodJson, vodCatMap, host, user, pass)
            try { System.gc() } catch (_: Exception) {}

            updateProgress(94, "series")
            // Series rows need only an id, so no URL is built for them.
            val insertedSeries = indexSeries(db, serJson, serCatMap)

            // Row counts are read back from the database; the insert counters only tally
            // successful executeInsert calls in this run.
            val dbLive = countTable(db, "live")
            val dbVod = countTable(db, "movies")
            val dbSeries = countTable(db, "series")

            Log.d(TAG, "inserted live=$insertedLive vod=$insertedVod series=$insertedSeries")
            Log.d(TAG, "db count live=$dbLive vod=$dbVod series=$dbSeries")

            // The counts are also saved in preferences for diagnostics.
            setDebug(prefs, insertedLive, insertedVod, insertedSeries, dbLive, dbVod, dbSeries)

            // SUCCESS RULE: any DB contains data => success
            return dbLive > 0 || dbVod > 0 || dbSeries > 0
        } finally {
            // Closed whether indexing ends or throws.
            try { db.close() } catch (_: Exception) {}
        }
    }

    /**
     * Each object is resolved to an id, name, logo, category, URL and EPG id, then inserted
     * through one compiled statement. The work is committed after every 1000 stored rows, so a
     * failure loses at most the open batch. Returns the number of successful inserts.
     */
    private fun indexLive(db: SQLiteDatabase, json: String?, catMap: HashMap<String, String>, host: String, user: String, pass: String): Int {
        val arr = safeRootArray(json)
        Log.d(TAG, "live size=${arr.length()}")

        var inserted = 0
        var inBatch = 0
        var stmt: SQLiteStatement? = null
        var txOpen = false

        try {
            stmt = db.compileStatement("""
                INSERT INTO live (name, logo, url, category, epg)
                VALUES (?, ?, ?, ?, ?)
            """.trimIndent())

            db.beginTransaction()
            txOpen = true

            val size = arr.length()
            var i = 0
            while (i < size) {
                // Entries that are not objects make optJSONObject return null; they are passed
                // over silently but still advance i.
                val o = arr.optJSONObject(i)
                if (o != null) {
                    val streamId = firstNotBlank(
                        optAnyString(o, "stream_id"),
                        optAnyString(o, "id"),
                        optAnyString(o, "streamId"),
                        optAnyString(o, "num")
                    )

                    // The name falls back to "Canal <index>", so it is never blank here; skips
                    // therefore come only from a blank URL.
                    val name = firstNotBlank(
                        optAnyString(o, "name"),
                        optAnyString(o, "title"),
                        optAnyString(o, "stream_display_name"),
                        optAnyString(o, "stream_name"),
                        "Canal $i"
                    )

                    val logo = firstNotBlank(
                        optAnyString(o, "stream_icon"),
                        optAnyString(o, "cover"),
                        optAnyString(o, "logo"),
                        optAnyString(o, "icon"),
                        optAnyString(o, "stream_icon_url"),
                        optAnyString(o, "thumbnail")
                    )

                    // The category is the mapped name for the id, else an inline name or group,
                    // else the raw id, else "Outros". For example, category_id "7" with no map
                    // entry and no category_name is stored as "7".
                    val catId = firstCategoryId(o)
                    val catMapped = catMap[catId]
                    val category = catMapped ?: firstNotBlank(
                        optAnyString(o, "category_name"),
                        optAnyString(o, "group"),
                        optAnyString(o, "group-title"),
                        catId.ifBlank { "Outros" }
                    )

                    // This is empty when the record has no direct URL and the host, user, pass or
                    // streamId is missing.
                    val urlFinal = buildLiveUrl(o, host, user, pass, streamId)
                    // The trailing "" lets epg be empty, which bindString stores as NULL.
                    val epg = firstNotBlank(
                        optAnyString(o, "epg_channel_id"),
                        optAnyString(o, "epg"),
                        ""
                    )

                    if (name.isBlank() || urlFinal.isBlank()) {
                        Log.d(TAG, "skip live idx=$i name=$name streamId=$streamId urlBlank=${urlFinal.isBlank()}")
                    } else {
                        // A failing insert is logged and not counted, and the loop carries on with
                        // the next item.
                        try {
                            stmt.clearBindings()
                            bindString(stmt, 1, name)
                            bindString(stmt, 2, logo)
                            bindString(stmt, 3, urlFinal)
                            bindString(stmt, 4, category)
                            bindString(stmt, 5, epg)
                            stmt.executeInsert()
                            inserted++
                            inBatch++
                        } catch (e: Exception) {
                            Log.e(TAG, "insert live fail idx=$i name=$name", e)
                        }

                        // inBatch counts only successful inserts, so a commit happens after every
                        // 1000 stored rows. A fresh transaction opens immediately afterwards.
                        if (inBatch >= 1000) {
                            db.setTransactionSuccessful()
                            db.endTransaction()
                            txOpen = false
                            db.beginTransaction()
                            txOpen = true
                            inBatch = 0
                        }

                        // Progress maps the index into 82–87: with 5000 items, i = 2000 gives 82 +
                        // 12000/5000 = 84. It is updated only when the index is a multiple of 1000
                        // and that item was not skipped.
                        if (i % 1000 == 0) {
                            val p = 82 + ((i * 6) / maxOf(1, arr.length()))
                            updateProgress(p, "live")
                        }
                    }
                }
                i++
            }

            // This commits the final partial batch.
            db.setTransactionSuccessful()
            txOpen = false
            try { db.endTransaction() } catch (_: Exception) {}

        } catch (e: Throwable) {
            // close a still open transaction before rethrowing
            if (txOpen) {
                try { db.endTransaction() } catch (_: Exception) {}
            }
            // Rethrowing lets runIndexing record the failure. Batches already committed stay in
            // the table.
            throw e
        } finally {
            // The compiled statement is closed on every path.
            try { stmt?.close() } catch (_: Exception) {}
        }

        return inserted
    }

    /**
     * Works like indexLive but for movies, storing movieId in the movie_id column where live rows
     * store the EPG id.
     */
    private fun indexVod(db: SQLiteDatabase, json: String?, catMap: HashMap<String, String>, host: String, user: String, pass: String): Int {
        val arr = safeRootArray(json)
        Log.d(TAG, "vod size=${arr.length()}")

        var inserted = 0
        var inBatch = 0
        var stmt: SQLiteStatement? = null
        var txOpen = false

        try {
            stmt = db.compileStatement("""
                INSERT INTO movies (name, logo, url, category, movie_id)
                VALUES (?, ?, ?, ?, ?)
            """.trimIndent())

            db.beginTransaction()
            txOpen = true

            val size = arr.length()
            var i = 0
            while (i < size) {
                val o = arr.optJSONObject(i)
                if (o != null) {
                    val movieId = firstNotBlank(
                        optAnyString(o, "stream_id"),
                        optAnyString(o, "id"),
                        optAnyString(o, "movie_id"),
                        optAnyString(o, "num")
                    )

                    // The name falls back to "Filme <index>", so skips here come only from a blank
                    // URL.
                    val name = firstNotBlank(
                        optAnyString(o, "name"),
                        optAnyString(o, "title"),
                        optAnyString(o, "stream_name"),
                        "Filme $i"
                    )

                    val logo = firstNotBlank(
                        optAnyString(o, "stream_icon"),
                        optAnyString(o, "cover"),
                        optAnyString(o, "movie_image"),
                        optAnyString(o, "logo"),
                        optAnyString(o, "icon"),
                        optAnyString(o, "thumbnail")
                    )

                    val catId = firstCategoryId(o)
                    val catMapped = catMap[catId]
                    // Unlike the live case, group-title is not consulted, and the last default is
                    // "Filmes".
                    val category = catMapped ?: firstNotBlank(
                        optAnyString(o, "category_name"),
                        optAnyString(o, "group"),
                        catId.ifBlank { "Filmes" }
                    )

                    // buildVodUrl keeps the record's container extension, defaulting to mp4.
                    val urlFinal = buildVodUrl(o, host, user, pass, movieId)

                    if (name.isBlank() || urlFinal.isBlank()) {
                        Log.d(TAG, "skip vod idx=$i name=$name streamId=$movieId urlBlank=${urlFinal.isBlank()}")
                    } else {
                        try {
                            stmt.clearBindings()
                            bindString(stmt, 1, name)
                            bindString(stmt, 2, logo)
                            bindString(stmt, 3, urlFinal)
                            bindString(stmt, 4, category)
                            bindString(stmt, 5, movieId)
                            stmt.executeInsert()
                            inserted++
                            inBatch++
                        } catch (e: Exception) {
                            Log.e(TAG, "insert vod fail idx=$i name=$name", e)
                        }

                        if (inBatch >= 1000) {
                            db.setTransactionSuccessful()
                            db.endTransaction()
                            txOpen = false
                            db.beginTransaction()
                            txOpen = true
                            inBatch = 0
                        }

                        if (i % 1000 == 0) {
                            // Progress maps the index into 88–93: with 3000 items, i = 1000 gives
                            // 88 + 6000/3000 = 90.
                            val p = 88 + ((i * 6) / maxOf(1, arr.length()))
                            updateProgress(p, "vod")
                        }
                    }
                }
                i++
            }

            db.setTransactionSuccessful()
            txOpen = false
            try { db.endTransaction() } catch (_: Exception) {}

        } catch (e: Throwable) {
            // close a still open transaction before rethrowing
            if (txOpen) {
                try { db.endTransaction() } catch (_: Exception) {}
            }
            throw e
        } finally {
            try { stmt?.close() } catch (_: Exception) {}
        }

        return inserted
    }

    /**
     * Works like indexLive but for series: no URL is built, a row needs a non-blank series id, and
     * work is committed every 500 inserts.
     */
    private fun indexSeries(db: SQLiteDatabase, json: String?, catMap: HashMap<String, String>): Int {
        val arr = safeRootArray(json)
        Log.d(TAG, "series size=${arr.length()}")

        var inserted = 0
        var inBatch = 0
        var stmt: SQLiteStatement? = null
        var txOpen = false

        try {
            stmt = db.compileStatement("""
                INSERT INTO series (serie, logo, poster, category, series_id, plot, rating, year, tmdb_id)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent())

            db.beginTransaction()
            txOpen = true

            val size = arr.length()
            var i = 0
            while (i < size) {
                val o = arr.optJSONObject(i)
                if (o != null) {
                    // series_id is tried before the generic stream_id and id keys.
                    val sid = firstNotBlank(
                        optAnyString(o, "series_id"),
                        optAnyString(o, "stream_id"),
                        optAnyString(o, "id"),
                        optAnyString(o, "num")
                    )

                    val name = firstNotBlank(
                        optAnyString(o, "name"),
                        optAnyString(o, "title"),
                        optAnyString(o, "series_name"),
                        "Série $i"
                    )

                    val logo = firstNotBlank(
                        optAnyString(o, "cover"),
                        optAnyString(o, "stream_icon"),
                        optAnyString(o, "poster"),
                        optAnyString(o, "logo"),
                        optAnyString(o, "icon"),
                        optAnyString(o, "thumbnail")
                    )

                    val catId = firstCategoryId(o)
                    val catMapped = catMap[catId]
                    val category = catMapped ?: firstNotBlank(
                        optAnyString(o, "category_name"),
                        optAnyString(o, "group"),
                        catId.ifBlank { "Séries" }
                    )

                    // The name always has a fallback, so skips come from a missing series id.
                    if (name.isBlank() || sid.isBlank()) {
                        Log.d(TAG, "skip series idx=$i name=$name seriesId=$sid")
                    } else {
                        try {
                            stmt.clearBindings()
                            bindString(stmt, 1, name)
                            bindString(stmt, 2, logo)
                            // The same image fills both the logo and the poster columns.
                            bindString(stmt, 3, logo)
                            bindString(stmt, 4, category)
                            bindString(stmt, 5, sid)
                            // plot, rating, year and tmdb_id are stored as NULL by this indexer.
                            stmt.bindNull(6)
                            stmt.bindNull(7)
                            stmt.bindNull(8)
                            stmt.bindNull(9)
                            stmt.executeInsert()
                            inserted++
                            inBatch++
                        } catch (e: Exception) {
                            Log.e(TAG, "insert series fail idx=$i name=$name", e)
                        }

                        // Series use batches of 500 rows instead of 1000.
                        if (inBatch >= 500) {
                            db.setTransactionSuccessful()
                            db.endTransaction()
                            txOpen = false
                            db.beginTransaction()
                            txOpen = true
                            inBatch = 0
                        }

                        if (i % 500 == 0) {
                            // Progress maps the index into 94–98: with 2000 items, i = 1000 gives
                            // 94 + 5000/2000 = 96.
                            val p = 94 + ((i * 5) / maxOf(1, arr.length()))
                            updateProgress(p, "series")
                        }
                    }
                }
                i++
            }

            db.setTransactionSuccessful()
            txOpen = false
            try { db.endTransaction() } catch (_: Exception) {}

        } catch (e: Throwable) {
            // close a still open transaction before rethrowing
            if (txOpen) {
                try { db.endTransaction() } catch (_: Exception) {}
            }
            throw e
        } finally {
            try { stmt?.close() } catch (_: Exception) {}
        }

        return inserted
    }

    /**
     * A direct URL from the record wins. Otherwise the URL is built as
     * host/live/user/pass/<streamId>.<ext>, and it is "" if any of those parts is blank.
     */
    private fun buildLiveUrl(o: JSONObject, host: String, user: String, pass: String, streamId: String): String {
        val direct = firstNotBlank(
            optAnyString(o, "direct_source"),
            optAnyString(o, "source"),
            optAnyString(o, "stream_url"),
            optAnyString(o, "url"),
            optAnyString(o, "playlist_url")
        )
        if (direct.isNotBlank()) return direct

        if (host.isBlank() || user.isBlank() || pass.isBlank() || streamId.isBlank()) return ""
        // direct is always blank at this point, so the extension comes from the record's extension
        // keys and otherwise defaults to "ts".
        val container = guessLiveExtension(o, direct)
        // Any container other than m3u8, for example "mp4", still yields a .ts URL.
        return if (container == "m3u8") {
            "$host/live/$user/$pass/$streamId.m3u8"
        } else {
            "$host/live/$user/$pass/$streamId.ts"
        }
    }

    /**
     * The direct URL keys are tried in the same order as for live streams. A built URL goes under
     * /movie/ and keeps the extension as given, for example movieId "42" with container "mkv"
     * gives host/movie/user/pass/42.mkv.
     */
    private fun buildVodUrl(o: JSONObject, host: String, user: String, pass: String, movieId: String): String {
        val direct = firstNotBlank(
            optAnyString(o, "direct_source"),
            optAnyString(o, "source"),
            optAnyString(o, "stream_url"),
            optAnyString(o, "url"),
            optAnyString(o, "playlist_url")
        )
        if (direct.isNotBlank()) return direct
        if (host.isBlank() || user.isBlank() || pass.isBlank() || movieId.isBlank()) return ""
        val ext = firstNotBlank(
            optAnyString(o, "container_extension"),
            optAnyString(o, "containerExtension"),
            optAnyString(o, "extension"),
            "mp4"
        )
        return "$host/movie/$user/$pass/$movieId.$ext"
    }

    /**
     * Lowercasing lets "M3U8" in the record match the m3u8 check in buildLiveUrl.
     */
    private fun guessLiveExtension(o: JSONObject, direct: String): String {
        val low = direct.lowercase()
        val ext = firstNotBlank(
            optAnyString(o, "container_extension"),
            optAnyString(o, "extension"),
            optAnyString(o, "ext")
        ).lowercase()
        if (ext.isNotBlank()) return ext
        return if (low.endsWith(".m3u8")) "m3u8" else "ts"
    }

    /**
     * Builds an id-to-name map. Entries without an id are dropped, and a repeated id keeps the
     * last name seen. The initial capacity is the array length, but at least 16.
     */
    private fun mapCats(json: String?, fallback: String): HashMap<String, String> {
        val arr = safeRootArray(json)
        val map = HashMap<String, String>(maxOf(16, arr.length()))

        var i = 0
        val size = arr.length()
        while (i < size) {
            val o = arr.optJSONObject(i)
            if (o != null) {
                val catId = firstNotBlank(
                    optAnyString(o, "category_id"),
                    optAnyString(o, "id"),
                    optAnyString(o, "categoryId")
                )
                val catName = firstNotBlank(
                    optAnyString(o, "category_name"),
                    optAnyString(o, "name"),
                    optAnyString(o, "title"),
                    fallback
                )
                if (catId.isNotBlank()) map[catId] = catName
            }
            i++
        }
        return map
    }

    /**
     * Saves the insert counts and row counts; write errors are ignored.
     */
    private fun setDebug(prefs: SharedPreferences, insertedLive: Int, insertedVod: Int, insertedSeries: Int, dbLive: Int, dbVod: Int, dbSeries: Int) {
        try {
            prefs.edit()
                .putInt("debug_insert_live", insertedLive)
                .putInt("debug_insert_vod", insertedVod)
                .putInt("debug_insert_series", insertedSeries)
                .putInt("debug_db_live", dbLive)
                .putInt("debug_db_vod", dbVod)
                .putInt("debug_db_series", dbSeries)
                .apply()
        } catch (e: Exception) {
        }
    }

    /**
     * SimpleDateFormat uses the default time zone, so the day changes at local midnight. Locale.US
     * keeps the digits in ASCII.
     */
    private fun formatDayKey(tsMs: Long): String {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            sdf.format(Date(tsMs))
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * The table name is joined into the SQL, and only the three fixed table names are passed in. c
     * stays 0 if the cursor has no row, and use closes the cursor.
     */
    private fun countTable(db: SQLiteDatabase, table: String): Int {
        var c = 0
        db.rawQuery("SELECT COUNT(1) FROM $table", null).use { cur ->
            if (cur.moveToFirst()) c = cur.getInt(0)
        }
        return c
    }

    // IO helpers
    private fun readCacheText(
        prefs: SharedPreferences,
        pathKey: String,
        legacyKey: String
    ): String {
        // A blank path, a missing file or a read error all fall through to the JSON stored
        // directly in preferences.
        try {
            val path = (prefs.getString(pathKey, "") ?: "").trim()
            if (path.isNotBlank()) {
                val f = File(path)
                if (f.exists() && f.isFile) {
                    return f.readText(Charsets.UTF_8)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha lendo cache em arquivo: $pathKey", e)
        }

        // prefs fallback
        return prefs.getString(legacyKey, "") ?: ""
    }

    // JSON helpers
    private fun safeRootArray(json: String?): JSONArray {
        // Accepts a bare array or an object that wraps one; null or blank input gives an empty
        // array.
        if (json.isNullOrBlank()) return JSONArray()
        try {
            val raw = json.trim()
            if (raw.startsWith("[")) return JSONArray(raw)
            if (raw.startsWith("{")) {
                val obj = JSONObject(raw)

                // Keys are checked in this order and the first array found wins, so an object with
                // both "data" and "items" returns data. An object with none of these keys yields
                // an empty array.
                val keys = listOf(
                    "results", "data", "items", "series", "movies",
                    "streams", "categories", "records",
                    "channels", "live_streams", "vod_streams"
                )

                for (k in keys) {
                    val a = obj.optJSONArray(k)
                    if (a != null) return a
                }
            }
        } catch (e: Exception) {
            // Parse errors are logged and become an empty array, so bad JSON inserts nothing for
            // that type instead of throwing.
            Log.e(TAG, "JSON inválido", e)
        }
        return JSONArray()
    }

    /**
     * A missing key and a JSON null both give "". Numbers and booleans go through toString, so 123
     * becomes "123".
     */
    private fun optAnyString(o: JSONObject, key: String): String {
        return try {
            if (!o.has(key) || o.isNull(key)) "" else anyToString(o.get(key))
        } catch (e: Exception) {
            ""
        }
    }

    private fun anyToString(v: Any?): String {
        return when (v) {
            null -> ""
            is String -> v.trim()
            else -> v.toString().trim()
        }
    }

    /**
     * Scalar keys are tried first, then the first element of category_ids, so a record with
     * "category_ids":[12,15] gives "12".
     */
    private fun firstCategoryId(o: JSONObject): String {
        val a = firstNotBlank(
            optAnyString(o, "category_id"),
            optAnyString(o, "categoryId"),
            optAnyString(o, "genre_id"),
            optAnyString(o, "group_id")
        )
        if (a.isNotBlank()) return a

        try {
            val ids = o.optJSONArray("category_ids")
            if (ids != null && ids.length() > 0) {
                val x = anyToString(ids.opt(0))
                return x
            }
        } catch (e: Exception) {
        }
        return ""
    }

    /**
     * Each candidate is trimmed and the first non-blank one is returned, so (null, "  ", " abc ")
     * gives "abc". It returns "" when all are blank, so a non-blank literal in last place acts as
     * the default.
     */
    private fun firstNotBlank(vararg items: String?): String {
        for (s in items) {
            val t = s?.trim() ?: ""
            if (t.isNotBlank()) return t
        }
        return ""
    }

    /**
     * Null or blank values are stored as SQL NULL; all other values are stored trimmed.
     */
    private fun bindString(st: SQLiteStatement, idx: Int, value: String?) {
        val v = value?.trim() ?: ""
        if (v.isBlank()) st.bindNull(idx) else st.bindString(idx, v)
    }
}
