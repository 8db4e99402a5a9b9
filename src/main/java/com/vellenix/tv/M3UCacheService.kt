/*
 * Downloads an IPTV provider's catalogue into JSON files in app storage and reports progress
 * through the "iptv" shared preferences. onHandleIntent reads host, user and password and clears
 * the previous files. For live, VOD and series it then calls the panel's player_api.php actions,
 * normalizes each stream list and category list, and streams each one to its own file. If no
 * stream list yields an entry, it fetches an M3U playlist instead, saves it, and splits its URLs
 * into live and VOD files with categories taken from group titles. It then records file paths and
 * counts and starts one of two indexing services, writing download_phase and download_percent at
 * each step and ending any failure in phase "done" with a short error code.
 */
package com.vellenix.tv

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import android.app.IntentService
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * IntentService calls onHandleIntent off the main thread and handles queued intents one after
 * another, so a second start waits for the current run to finish.
 */
class M3UCacheService : IntentService("M3UCacheService") {

    companion object {
        private const val TAG = "M3UCacheService"

        /**
         * These are the six normalized output files plus the raw playlist, all resolved under
         * filesDir by cacheFile. clearOldCacheFiles and saveCacheMeta refer to the same names, so
         * a new file must be added in both places.
         */
        private const val FILE_LIVE_JSON = "cache_live.json"
        private const val FILE_VOD_JSON = "cache_vod.json"
        private const val FILE_SERIES_JSON = "cache_series.json"

        private const val FILE_LIVE_CAT_JSON = "cache_live_cat.json"
        private const val FILE_VOD_CAT_JSON = "cache_vod_cat.json"
        private const val FILE_SERIES_CAT_JSON = "cache_series_cat.json"
        private const val FILE_M3U = "lista.m3u"
    }

    /**
     * Supplies ids for entries that carry none. It is seeded with the clock when the service
     * instance is created and incremented before each use, so ids from one instance never repeat
     * and the first id issued is the seed plus 1.
     */
    private val seq = AtomicLong(System.currentTimeMillis())

    // HTTP client built on first use and shared by all requests
    private val apiClient by lazy {
        // A connect attempt fails after 15 s, but a single read may wait 180 s, so a large stream
        // list can arrive slowly without the call failing. Up to 8 idle connections stay pooled
        // for 5 minutes, letting the many calls to one host reuse them.
        val builder = OkHttpClient.Builder().apply {
            connectTimeout(15L, TimeUnit.SECONDS)
            readTimeout(180L, TimeUnit.SECONDS)
            writeTimeout(40L, TimeUnit.SECONDS)
            retryOnConnectionFailure(true)
            connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES))
        }
        builder.build()
    }

    private fun nextId(): Long = seq.incrementAndGet()

    /**
     * Every non-null value ends up as its toString() trimmed, and the typed branches give the same
     * result as the else branch. JSON numbers become text this way, for example 42 gives "42" and
     * 1.5 gives "1.5".
     */
    private fun anyToString(value: Any?): String {
        return when (value) {
            null -> ""
            is String -> value.trim()
            is Int, is Long, is Double, is Float, is Boolean -> value.toString().trim()
            else -> value.toString().trim()
        }
    }

    /**
     * Every cache path goes through here, so all output lives in the app's private filesDir.
     */
    private fun cacheFile(name: String): File {
        return File(filesDir, name)
    }

    /**
     * Runs before any download, so each run starts with none of the seven files present. That is
     * what lets the later lista.m3u existence check mean the playlist fallback ran in this run.
     */
    private fun clearOldCacheFiles() {
        listOf(
            FILE_LIVE_JSON,
            FILE_VOD_JSON,
            FILE_SERIES_JSON,
            FILE_LIVE_CAT_JSON,
            FILE_VOD_CAT_JSON,
            FILE_SERIES_CAT_JSON,
            FILE_M3U
        ).forEach { name ->
            try {
                val file = cacheFile(name)
                if (file.exists()) {
                    // The delete result is not checked, and any exception is swallowed so one
                    // stuck file does not stop the others from being removed.
                    file.delete()
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Writes all five progress keys in one apply, which saves asynchronously. The percent is
     * clamped, so 120 is stored as 100 and -3 as 0. Errors are swallowed, so a failed progress
     * write never aborts the download.
     */
    private fun setState(
        prefs: SharedPreferences,
        running: Boolean,
        ready: Boolean,
        phase: String,
        percent: Int,
        error: String = ""
    ) {
        try {
            prefs.edit()
                .putBoolean("cache_pronto", ready)
                .putBoolean("download_running", running)
                .putString("download_phase", phase)
                .putInt("download_percent", percent.coerceIn(0, 100))
                .putString("download_error", error)
                .apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Every failure path ends here: not running, not ready, phase "done", percent 0, and the error
     * code in download_error.
     */
    private fun failState(prefs: SharedPreferences, error: String) {
        setState(prefs, false, false, "done", 0, error)
    }

    /**
     * Only a hint to the runtime, called between the large stream downloads.
     */
    private fun safeGc() {
        try {
            System.gc()
        } catch (_: Exception) {
        }
    }

    /**
     * A missing key and a JSON null both give "", so callers can chain the result into
     * firstNotBlank without null checks.
     */
    private fun optAnyString(obj: JSONObject, key: String): String {
        return try {
            if (!obj.has(key) || obj.isNull(key)) "" else anyToString(obj.get(key))
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Each value is trimmed before testing, so ("", "  ", " a ", "b") returns "a". A literal
     * placed last acts as the default.
     */
    private fun firstNotBlank(vararg values: String?): String {
        for (value in values) {
            val text = value?.trim().orEmpty()
            if (text.isNotBlank()) return text
        }
        return ""
    }

    /**
     * Copies the value with its JSON type intact, for example a numeric epg_channel_id stays a
     * number. An absent or null key leaves dst without that key at all.
     */
    private fun tryCopyRawField(src: JSONObject, dst: JSONObject, key: String) {
        try {
            if (src.has(key) && !src.isNull(key)) {
                dst.put(key, src.get(key))
            }
        } catch (_: Exception) {
        }
    }

    /**
     * The named keys are tried in order, and only if all are blank does it look at the
     * category_ids array.
     */
    private fun firstCategoryId(obj: JSONObject): String {
        val direct = firstNotBlank(
            optAnyString(obj, "category_id"),
            optAnyString(obj, "categoryId"),
            optAnyString(obj, "genre_id"),
            optAnyString(obj, "group_id")
        )
        if (direct.isNotBlank()) return direct

        return try {
            val arr = obj.optJSONArray("category_ids")
            // Takes the first element only, so {"category_ids":[7,9]} gives "7". An empty or
            // absent array gives "".
            if (arr != null && arr.length() > 0) anyToString(arr.opt(0)) else ""
        } catch (_: Exception) {
            ""
        }
    }

    private fun detectExtension(url: String): String {
        val u = url.substringBefore("?").substringBefore("#").lowercase()
        return when {
            u.endsWith(".mkv") -> "mkv"
            u.endsWith(".avi") -> "avi"
            u.endsWith(".mov") -> "mov"
            u.endsWith(".ts") -> "ts"
            u.endsWith(".m3u8") -> "m3u8"
            u.endsWith(".mp4") -> "mp4"
            else -> "mp4"
        }
    }

    /**
     * Tests the whole lowercased URL without cutting the query, so "x.mp4?t=1" counts as a movie
     * only if it also contains "/movie/". URLs ending in .ts or .m3u8 are classed as live.
     */
    private fun isProbablyMovie(url: String): Boolean {
        val u = url.lowercase()
        return u.contains("/movie/") ||
            u.endsWith(".mp4") ||
            u.endsWith(".mkv") ||
            u.endsWith(".avi") ||
            u.endsWith(".mov")
    }

    /**
     * Leaves a valid empty JSON array so readers of the file always find parseable content. A
     * write failure is logged and rethrown to the caller.
     */
    private fun writeEmptyJsonFile(file: String) {
        try {
            cacheFile(file).writeText("[]", Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "Falha gravando arquivo vazio $file", e)
            throw e
        }
    }

    /**
     * For an object response, the first array found under the listed keys is used, checking the
     * type-specific names before generic ones such as "data". For example, a vod body with both
     * "movies" and "data" uses "movies". Returns null if none match.
     */
    private fun extractStreamArray(root: JSONObject, type: String): JSONArray? {
        return when (type) {
            "live" -> root.optJSONArray("live_streams")
                ?: root.optJSONArray("channels")
                ?: root.optJSONArray("streams")
                ?: root.optJSONArray("results")
                ?: root.optJSONArray("data")
                ?: root.optJSONArray("items")
                ?: root.optJSONArray("records")

            "vod" -> root.optJSONArray("vod_streams")
                ?: root.optJSONArray("movies")
                ?: root.optJSONArray("streams")
                ?: root.optJSONArray("results")
                ?: root.optJSONArray("data")
                ?: root.optJSONArray("items")
                ?: root.optJSONArray("records")

            "series" -> root.optJSONArray("series")
                ?: root.optJSONArray("streams")
                ?: root.optJSONArray("results")
                ?: root.optJSONArray("data")
                ?: root.optJSONArray("items")
                ?: root.optJSONArray("records")

            else -> root.optJSONArray("results")
                ?: root.optJSONArray("data")
                ?: root.optJSONArray("items")
                ?: root.optJSONArray("streams")
                ?: root.optJSONArray("records")
        }
    }

    /**
     * Literal empty forms count as empty, and so does an object with none of the listed array
     * keys. For example, {"user_info":{}} has no array, falls back to an empty JSONArray and
     * returns true. Any text that is not JSON-looking, such as a playlist, returns false.
     */
    private fun isEffectivelyEmpty(body: String): Boolean {
        val text = body.trim()
        if (text.isBlank()) return true
        if (text == "[]" || text == "{}" || text.equals("null", true)) return true

        return try {
            when {
                text.startsWith("[") -> JSONArray(text).length() == 0
                text.startsWith("{") -> {
                    val root = JSONObject(text)
                    val arr = root.optJSONArray("results")
                        ?: root.optJSONArray("data")
                        ?: root.optJSONArray("items")
                        ?: root.optJSONArray("streams")
                        ?: root.optJSONArray("series")
                        ?: root.optJSONArray("movies")
                        ?: root.optJSONArray("channels")
                        ?: root.optJSONArray("live_streams")
                        ?: root.optJSONArray("vod_streams")
                        ?: root.optJSONArray("categories")
                        ?: root.optJSONArray("records")
                        ?: root.optJSONArray("live_categories")
                        ?: root.optJSONArray("vod_categories")
                        ?: root.optJSONArray("series_categories")
                    (arr ?: JSONArray()).length() == 0
                }
                else -> false
            }
        } catch (_: Exception) {
            // A parse failure is treated as not empty, so the caller still passes the body to the
            // normalizer, which writes "[]" and returns 0 on the same failure.
            false
        }
    }

    /**
     * Any non-2xx status, missing body or thrown exception yields "". Callers therefore treat ""
     * as "nothing usable" and move on to their next option.
     */
    private fun request(url: String): String {
        return try {
            val req = Request.Builder().apply {
                url(url)
                get()
                header("User-Agent", "IPTV/AndroidTV")
                header("Accept", "*/*")
                header("Connection", "Keep-Alive")
            }.build()

            // use closes the response, returning its connection to the pool on both success and
            // failure.
            apiClient.newCall(req).execute().use { resp ->
                val body = resp.body
                if (!resp.isSuccessful || body == null) {
                    // The query string carries the credentials, so it is left out of the log
                    Log.d(TAG, "HTTP falhou ${resp.code} url=${url.substringBefore('?')}")
                    ""
                } else {
                    // Reads the whole body into memory as one String, which is why the callers
                    // later stream their output to files instead of building it whole.
                    body.string()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Request falhou url=${url.substringBefore('?')}", e)
            ""
        }
    }

    /**
     * Tries six get.php variants, from the most specific type and output down to no options at
     * all. The first response containing "#EXTM3U" in any letter case wins, and if none does it
     * returns "".
     */
    private fun requestM3U(host: String, user: String, pass: String): String {
        val urls = listOf(
            "$host/get.php?username=$user&password=$pass&type=m3u_plus&output=mpegts",
            "$host/get.php?username=$user&password=$pass&type=m3u_plus&output=ts",
            "$host/get.php?username=$user&password=$pass&type=m3u_plus&output=m3u8",
            "$host/get.php?username=$user&password=$pass&type=m3u&output=ts",
            "$host/get.php?username=$user&password=$pass&type=m3u&output=mpegts",
            "$host/get.php?username=$user&password=$pass"
        )

        for (url in urls) {
            val body = request(url)
            if (body.isNotBlank() && body.contains("#EXTM3U", true)) return body
        }
        return ""
    }

    /**
     * Returns how many categories were written, and always leaves outFile holding a JSON array,
     * empty for a blank, non-JSON or unparseable body.
     */
    private fun normalizeCategoriesRootToFile(body: String, outFile: String): Int {
        if (body.isBlank()) {
            writeEmptyJsonFile(outFile)
            return 0
        }

        return try {
            val root = body.trim()
            when {
                // A top-level array is taken as the category list itself.
                root.startsWith("[") -> writeNormalizedCategoriesArrayToFile(JSONArray(root), outFile)
                root.startsWith("{") -> {
                    val obj = JSONObject(root)
                    val arr = obj.optJSONArray("categories")
                        ?: obj.optJSONArray("results")
                        ?: obj.optJSONArray("data")
                        ?: obj.optJSONArray("items")
                        ?: obj.optJSONArray("records")
                        ?: obj.optJSONArray("live_categories")
                        ?: obj.optJSONArray("vod_categories")
                        ?: obj.optJSONArray("series_categories")
                        ?: JSONArray()
                    // When none of the keys match, an empty array is written and the count is 0.
                    writeNormalizedCategoriesArrayToFile(arr, outFile)
                }
                else -> {
                    writeEmptyJsonFile(outFile)
                    0
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha normalizando categories root", e)
            // The exception from the failed parse is only logged. If writeEmptyJsonFile itself
            // throws here, that exception escapes to onHandleIntent.
            writeEmptyJsonFile(outFile)
            0
        }
    }

    /**
     * Works like normalizeCategoriesRootToFile but uses extractStreamArray to choose the array and
     * normalizeSingleStream for each entry.
     */
    private fun normalizeStreamsJsonToFile(
        body: String,
        type: String,
        outFile: String
    ): Int {
        if (body.isBlank()) {
            writeEmptyJsonFile(outFile)
            return 0
        }

        return try {
            val root = body.trim()
            when {
                root.startsWith("[") -> writeNormalizedStreamsArrayToFile(JSONArray(root), type, outFile)
                root.startsWith("{") -> {
                    val obj = JSONObject(root)
                    val arr = extractStreamArray(obj, type) ?: JSONArray()
                    writeNormalizedStreamsArrayToFile(arr, type, outFile)
                }
                else -> {
                    writeEmptyJsonFile(outFile)
                    0
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha normalizando streams root type=$type", e)
            writeEmptyJsonFile(outFile)
            0
        }
    }

    /**
     * Tries each action in order. A body that normalizes to zero entries still overwrites outFile,
     * so the next action or the final "[]" replaces it. The action text is pasted into the URL
     * as-is, so "get_live_streams&cat_id=0" adds a cat_id parameter.
     */
    private fun processXtreamStreamsToFile(
        host: String,
        user: String,
        pass: String,
        actions: List<String>,
        type: String,
        outFile: String
    ): Int {
        for (action in actions) {
            val url = "$host/player_api.php?username=$user&password=$pass&action=$action"
            val body = request(url)
            // Skips the normalizer for bodies that carry no entries and moves on to the next
            // action.
            if (body.isBlank() || isEffectivelyEmpty(body)) continue

            val count = normalizeStreamsJsonToFile(body, type, outFile)
            if (count > 0) return count
        }

        // Reached only when no action produced an entry, so the file is written as "[]" whatever
        // the last attempt left there.
        writeEmptyJsonFile(outFile)
        return 0
    }

    /**
     * Follows the same try-each-action rule as processXtreamStreamsToFile, but for category lists.
     */
    private fun processXtreamCategoriesToFile(
        host: String,
        user: String,
        pass: String,
        actions: List<String>,
        outFile: String
    ): Int {
        for (action in actions) {
            val url = "$host/player_api.php?username=$user&password=$pass&action=$action"
            val body = request(url)
            if (body.isBlank() || isEffectivelyEmpty(body)) continue

            val count = normalizeCategoriesRootToFile(body, outFile)
            if (count > 0) return count
        }

        writeEmptyJsonFile(outFile)
        return 0
    }

    /**
     * Writes the array one element at a time, with first placing commas only between elements, so
     * the output never exists as one string in memory. Returns the number of objects written.
     */
    private fun writeNormalizedStreamsArrayToFile(
        arr: JSONArray,
        type: String,
        outFile: String
    ): Int {
        cacheFile(outFile).bufferedWriter().use { writer ->
            var count = 0
            var first = true
            writer.write("[")

            for (i in 0 until arr.length()) {
                // Elements that are not objects are skipped, but they still use up their index, so
                // a fallback name can skip numbers, for example "Canal 0" followed by "Canal 2".
                val obj = arr.optJSONObject(i) ?: continue
                val normalized = normalizeSingleStream(obj = obj, type = type, index = i)

                if (!first) writer.write(",")
                writer.write(normalized.toString())
                first = false
                count++
            }

            writer.write("]")
            // Returning from inside use still closes, and so flushes, the writer.
            return count
        }
    }

    /**
     * Each category is reduced to exactly category_id, category_name and parent_id, all written as
     * strings.
     */
    private fun writeNormalizedCategoriesArrayToFile(arr: JSONArray, outFile: String): Int {
        cacheFile(outFile).bufferedWriter().use { writer ->
            var count = 0
            var first = true
            writer.write("[")

            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue

                // When no id field is present, the element's array index is used, so the fifth
                // element with no id gets "4".
                val categoryId = firstNotBlank(
                    optAnyString(obj, "category_id"),
                    optAnyString(obj, "id"),
                    optAnyString(obj, "categoryId"),
                    optAnyString(obj, "slug"),
                    i.toString()
                )

                val categoryName = firstNotBlank(
                    optAnyString(obj, "category_name"),
                    optAnyString(obj, "name"),
                    optAnyString(obj, "title"),
                    "Outros"
                )

                // Categories without a parent are written with "0".
                val parentId = firstNotBlank(
                    optAnyString(obj, "parent_id"),
                    "0"
                )

                val out = JSONObject().apply {
                    put("category_id", categoryId)
                    put("category_name", categoryName)
                    put("parent_id", parentId)
                }

                if (!first) writer.write(",")
                writer.write(out.toString())
                first = false
                count++
            }

            writer.write("]")
            return count
        }
    }

    /**
     * Maps a panel entry onto one fixed set of keys, taking the first non-blank of several
     * possible source keys for each one. Extra keys are added by type: epg_channel_id and
     * stream_type for live, container_extension for vod, and series_id and cover for series.
     */
    private fun normalizeSingleStream(obj: JSONObject, type: String, index: Int): JSONObject {
        val streamId = firstNotBlank(
            optAnyString(obj, "stream_id"),
            optAnyString(obj, "series_id"),
            optAnyString(obj, "movie_id"),
            optAnyString(obj, "id"),
            optAnyString(obj, "num")
        )

        val rawName = firstNotBlank(
            optAnyString(obj, "name"),
            optAnyString(obj, "title"),
            optAnyString(obj, "stream_name"),
            optAnyString(obj, "stream_display_name"),
            optAnyString(obj, "series_name"),
            when (type) {
                "vod" -> "Filme $index"
                "series" -> "Série $index"
                else -> "Canal $index"
            }
        )

        // Only series names are cleaned. A four-digit number in parentheses is removed, and a
        // number repeated after whitespace is collapsed, so "Show (2019) 2 2" becomes "Show 2".
        val displayName = if (type == "series") {
            rawName
                .replace(Regex("\\s*\\(\\d{4}\\)"), "")
                .replace(Regex("(\\b\\d+)\\s+\\1\\b"), "$1")
                .trim()
        } else {
            rawName.trim()
        }

        val icon = firstNotBlank(
            optAnyString(obj, "stream_icon"),
            optAnyString(obj, "cover"),
            optAnyString(obj, "movie_image"),
            optAnyString(obj, "poster"),
            optAnyString(obj, "logo"),
            optAnyString(obj, "icon"),
            optAnyString(obj, "thumbnail")
        )

        val categoryId = firstCategoryId(obj)

        val categoryName = firstNotBlank(
            optAnyString(obj, "category_name"),
            optAnyString(obj, "group"),
            optAnyString(obj, "group-title")
        )

        // The vod extension detection below reads this value, so an entry without a source URL
        // gets "mp4".
        val directSource = firstNotBlank(
            optAnyString(obj, "direct_source"),
            optAnyString(obj, "source"),
            optAnyString(obj, "stream_url"),
            optAnyString(obj, "url"),
            optAnyString(obj, "playlist_url")
        )

        val out = JSONObject()

        // An entry with no id of its own gets a generated one, so every written entry has a
        // non-blank stream_id.
        out.put(
            "stream_id",
            streamId.ifBlank { nextId().toString() }
        )

        out.put("name", displayName)
        out.put("stream_icon", icon)
        out.put("category_id", categoryId)
        out.put("category_name", categoryName)
        out.put("direct_source", directSource)

        when (type) {
            "live" -> {
                tryCopyRawField(obj, out, "epg_channel_id")
                out.put(
                    "stream_type",
                    firstNotBlank(
                        optAnyString(obj, "stream_type"),
                        "live"
                    )
                )
            }

            "vod" -> {
                // The extension named by the panel takes precedence, and it is guessed from
                // directSource only when all three fields are blank.
                out.put(
                    "container_extension",
                    firstNotBlank(
                        optAnyString(obj, "container_extension"),
                        optAnyString(obj, "containerExtension"),
                        optAnyString(obj, "extension"),
                        detectExtension(directSource)
                    )
                )
            }

            "series" -> {
                // The same id as stream_id, drawn once when the entry has none.
                out.put(
                    "series_id",
                    out.getString("stream_id")
                )
                // The series icon is written under both stream_icon and cover.
                out.put("cover", icon)
            }
        }

        return out
    }

    /**
     * Fetches a playlist and writes the same files as the player_api path. Series and series
     * categories are always written as "[]", and the counts are returned for onHandleIntent to
     * store.
     */
    private fun processM3UFallback(host: String, user: String, pass: String): M3UFallbackResult {
        val body = requestM3U(host, user, pass)
        if (body.isBlank() || !body.contains("#EXTM3U", true)) {
            writeEmptyJsonFile(FILE_LIVE_JSON)
            writeEmptyJsonFile(FILE_VOD_JSON)
            writeEmptyJsonFile(FILE_SERIES_JSON)
            writeEmptyJsonFile(FILE_LIVE_CAT_JSON)
            writeEmptyJsonFile(FILE_VOD_CAT_JSON)
            writeEmptyJsonFile(FILE_SERIES_CAT_JSON)
            return M3UFallbackResult(0, 0, 0, 0)
        }
        // The raw playlist is saved before parsing, and its presence later selects M3UIndexService
        // over M3UIndexForegroundService.
        cacheFile(FILE_M3U).writeText(body, Charsets.UTF_8)

        // A LinkedHashSet keeps each group title once, in the order it first appears.
        val liveCats = LinkedHashSet<String>()
        val vodCats = LinkedHashSet<String>()
        var liveCount = 0
        var vodCount = 0

        cacheFile(FILE_LIVE_JSON).bufferedWriter().use { liveWriter ->
            cacheFile(FILE_VOD_JSON).bufferedWriter().use { vodWriter ->
                liveWriter.write("[")
                vodWriter.write("[")

                // The last #EXTINF values are held until a URL line consumes them. They are not
                // cleared afterwards, so a URL line without its own #EXTINF reuses the previous
                // name, logo and group.
                var pendingName = ""
                var pendingIcon = ""
                var pendingCategory = ""
                var pendingEpg = ""
                var liveFirst = true
                var vodFirst = true

                // Splitting on '\n' and then trimming also removes the '\r' of CRLF line endings.
                for (raw in body.split('\n')) {
                    val line = raw.trim()
                    if (line.isBlank()) continue

                    when {
                        line.startsWith("#EXTINF", true) -> {
                            // The display name is the text after the first comma, so `#EXTINF:-1
                            // tvg-id="n1",News HD` yields "News HD". An empty name becomes
                            // "Canal".
                            pendingName = line.extractAfterComma().ifBlank { "Canal" }
                            pendingIcon = line.findAttr("tvg-logo")
                            // The group title defaults to "Outros", so every URL line gets a
                            // non-blank category.
                            pendingCategory = line.findAttr("group-title").ifBlank { "Outros" }
                            pendingEpg = line.findAttr("tvg-id")
                        }

                        // Only lines starting with http (in any letter case) become entries. Other
                        // # tags and any other lines are ignored.
                        line.startsWith("http", true) -> {
                            val isMovie = isProbablyMovie(line)
                            val obj = JSONObject().apply {
                                // Here stream_id is stored as a JSON number, while
                                // normalizeSingleStream stores it as a string.
                                put("stream_id", nextId())
                                put("name", pendingName.ifBlank { if (isMovie) "Filme" else "Canal" })
                                put("stream_icon", pendingIcon)
                                // The group title is used as both id and name, which matches the
                                // ids that writeCategoryListToFile writes, so streams link to
                                // categories by name.
                                put("category_id", pendingCategory)
                                put("category_name", pendingCategory)
                                put("direct_source", line)

                                if (isMovie) {
                                    put("container_extension", detectExtension(line))

                                    if (!vodFirst) vodWriter.write(",")
                                    // Inside apply, toString() is the JSONObject's, so the entry
                                    // is serialized after all its keys are set.
                                    vodWriter.write(toString())
                                    vodFirst = false
                                    vodCount++

                                    if (pendingCategory.isNotBlank()) vodCats.add(pendingCategory)
                                } else {
                                    put("stream_type", "live")
                                    if (pendingEpg.isNotBlank()) put("epg_channel_id", pendingEpg)

                                    if (!liveFirst) liveWriter.write(",")
                                    liveWriter.write(toString())
                                    liveFirst = false
                                    liveCount++

                                    if (pendingCategory.isNotBlank()) liveCats.add(pendingCategory)
                                }
                            }
                        }
                    }
                }

                // The closing brackets are written inside both use blocks so each file is a
                // complete array before it is closed.
                liveWriter.write("]")
                vodWriter.write("]")
            }
        }

        writeEmptyJsonFile(FILE_SERIES_JSON)

        writeCategoryListToFile(liveCats.toList(), FILE_LIVE_CAT_JSON)
        writeCategoryListToFile(vodCats.toList(), FILE_VOD_CAT_JSON)
        writeEmptyJsonFile(FILE_SERIES_CAT_JSON)

        // The category counts come from the set sizes, which equal the number of entries that
        // writeCategoryListToFile writes.
        return M3UFallbackResult(liveCount, vodCount, liveCats.size, vodCats.size)
    }

    /**
     * Writes each name as both category_id and category_name with parent_id "0". A blank name
     * becomes "Outros".
     */
    private fun writeCategoryListToFile(categories: List<String>, outFile: String): Int {
        cacheFile(outFile).bufferedWriter().use { writer ->
            var count = 0
            var first = true
            writer.write("[")

            for (rawName in categories) {
                val name = rawName.trim().ifBlank { "Outros" }
                val out = JSONObject().apply {
                    put("category_id", name)
                    put("category_name", name)
                    put("parent_id", "0")
                }

                if (!first) writer.write(",")
                writer.write(out.toString())
                first = false
                count++
            }

            writer.write("]")
            return count
        }
    }

    /**
     * Holds the counts from a playlist run, which replace the player_api counts in onHandleIntent.
     */
    data class M3UFallbackResult(
        val liveCount: Int,
        val vodCount: Int,
        val liveCatCount: Int,
        val vodCatCount: Int
    )

    override fun onHandleIntent(intent: Intent?) {
        /**
         * All inputs and progress keys live in the private "iptv" preferences file.
         */
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)

        val host = prefs.getString("host", "")?.trim().orEmpty().trimEnd('/')
        // Both go only into the panel's query strings, so they are URL-encoded here.
        val user = URLEncoder.encode(prefs.getString("user", "")?.trim().orEmpty(), "UTF-8")
        val pass = URLEncoder.encode(prefs.getString("pass", "")?.trim().orEmpty(), "UTF-8")

        /**
         * URL-encoding an empty string gives an empty string, so this check still catches missing
         * credentials after encoding.
         */
        if (host.isBlank() || user.isBlank() || pass.isBlank()) {
            failState(prefs, "host_user_pass_required")
            return
        }

        setState(prefs, true, false, "start", 0, "")

        try {
            // Repeats the start state and adds last_auto_update_try. Unlike setState, it removes
            // download_error instead of setting it to "".
            prefs.edit()
                .putLong("last_auto_update_try", System.currentTimeMillis())
                .putBoolean("cache_pronto", false)
                .putBoolean("download_running", true)
                .putString("download_phase", "start")
                .putInt("download_percent", 0)
                .remove("download_error")
                .apply()
        } catch (_: Exception) {
        }

        try {
            // This must run before the first download, because the playlist existence check near
            // the end relies on lista.m3u having been removed.
            clearOldCacheFiles()

            setState(prefs, true, false, "download_jsons", 5, "")

            // Each later step sets a higher percent: 5, 15, 28, 38, 50, 60, then 70 if the
            // playlist is used, then 82 and 95.
            var liveCount = processXtreamStreamsToFile(
                host = host,
                user = user,
                pass = pass,
                actions = listOf("get_live_streams", "get_live_streams&cat_id=0"),
                type = "live",
                outFile = FILE_LIVE_JSON
            )

            setState(prefs, true, false, "download_jsons", 15, "")

            var liveCatCount = processXtreamCategoriesToFile(
                host = host,
                user = user,
                pass = pass,
                actions = listOf("get_live_categories"),
                outFile = FILE_LIVE_CAT_JSON
            )

            safeGc()
            setState(prefs, true, false, "download_jsons", 28, "")

            var vodCount = processXtreamStreamsToFile(
                host = host,
                user = user,
                pass = pass,
                actions = listOf("get_vod_streams", "get_vod_streams&cat_id=0"),
                type = "vod",
                outFile = FILE_VOD_JSON
            )

            setState(prefs, true, false, "download_jsons", 38, "")

            var vodCatCount = processXtreamCategoriesToFile(
                host = host,
                user = user,
                pass = pass,
                actions = listOf("get_vod_categories"),
                outFile = FILE_VOD_CAT_JSON
            )

            safeGc()
            setState(prefs, true, false, "download_jsons", 50, "")

            var seriesCount = processXtreamStreamsToFile(
                host = host,
                user = user,
                pass = pass,
                actions = listOf("get_series"),
                type = "series",
                outFile = FILE_SERIES_JSON
            )

            setState(prefs, true, false, "download_jsons", 60, "")

            var serCatCount = processXtreamCategoriesToFile(
                host = host,
                user = user,
                pass = pass,
                actions = listOf("get_series_categories"),
                outFile = FILE_SERIES_CAT_JSON
            )

            // Only stream counts decide the fallback. Categories found without any streams do not
            // prevent it, and their counts are then replaced.
            if (liveCount <= 0 && vodCount <= 0 && seriesCount <= 0) {
                setState(prefs, true, false, "fallback_m3u", 70, "")

                val fallback = processM3UFallback(host, user, pass)
                liveCount = fallback.liveCount
                vodCount = fallback.vodCount
                liveCatCount = fallback.liveCatCount
                vodCatCount = fallback.vodCatCount
                // The playlist path writes no series, so the series counts from the failed
                // player_api attempt are reset to match the "[]" files.
                seriesCount = 0
                serCatCount = 0

                // A playlist with no http lines also ends the run as a failure, with files written
                // but no metadata saved.
                if (liveCount <= 0 && vodCount <= 0) {
                    failState(prefs, "empty_content")
                    return
                }
            }

            // Metadata is saved only once at least one stream list has entries.
            saveCacheMeta(
                prefs = prefs,
                live = liveCount,
                vod = vodCount,
                series = seriesCount,
                liveCats = liveCatCount,
                vodCats = vodCatCount,
                seriesCats = serCatCount
            )

            safeGc()

            setState(prefs, true, false, "start_index_db", 82, "")

            // Ends with running false and cache_pronto still false, at 95 percent. Written before
            // the indexer starts, so it cannot overwrite the indexer's "done" state.
            setState(prefs, false, false, "indexing", 95, "")

            // The playlist branch returns after starting M3UIndexService, so the foreground
            // indexer starts only for player_api runs.
            try {
                // A run that fell back to the playlist indexes the list it saved, series included.
                if (cacheFile(FILE_M3U).exists()) {
                    startService(Intent(this, M3UIndexService::class.java))
                    return
                }
                val i = Intent(this, M3UIndexForegroundService::class.java)
                // Android 8.0 and later require startForegroundService to start a foreground
                // service from the background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(i)
                } else {
                    startService(i)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Falha ao iniciar indexador", e)
                failState(prefs, "start_index_failed")
                return
            }
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "OOM no cache service", e)
            failState(prefs, "cache_oom")
        } catch (e: Exception) {
            Log.e(TAG, "Erro no cache service", e)
            failState(prefs, "cache_exception")
        }
    }

    /**
     * Records where each file is and how many entries it holds, sets cache_storage_files to true
     * and removes the cache_*_json and cache_*_cat keys. Errors are swallowed.
     */
    private fun saveCacheMeta(
        prefs: SharedPreferences,
        live: Int,
        vod: Int,
        series: Int,
        liveCats: Int,
        vodCats: Int,
        seriesCats: Int
    ) {
        try {
            prefs.edit()
                .putString("cache_live_path", cacheFile(FILE_LIVE_JSON).absolutePath)
                .putString("cache_vod_path", cacheFile(FILE_VOD_JSON).absolutePath)
                .putString("cache_series_path", cacheFile(FILE_SERIES_JSON).absolutePath)
                .putString("cache_live_cat_path", cacheFile(FILE_LIVE_CAT_JSON).absolutePath)
                .putString("cache_vod_cat_path", cacheFile(FILE_VOD_CAT_JSON).absolutePath)
                .putString("cache_series_cat_path", cacheFile(FILE_SERIES_CAT_JSON).absolutePath)
                .putInt("cache_live_size", live)
                .putInt("cache_vod_size", vod)
                .putInt("cache_series_size", series)
                .putInt("cache_live_cat_size", liveCats)
                .putInt("cache_vod_cat_size", vodCats)
                .putInt("cache_series_cat_size", seriesCats)
                .putBoolean("cache_storage_files", true)
                .remove("cache_live_json")
                .remove("cache_vod_json")
                .remove("cache_series_json")
                .remove("cache_live_cat")
                .remove("cache_vod_cat")
                .remove("cache_series_cat")
                .apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Returns the quoted value of the attribute, matching the name in any letter case and stopping
     * at the next quote, so `tvg-logo="a.png"` gives "a.png". The name is used as regex text,
     * which works for the plain names passed here.
     */
    private fun String.findAttr(name: String): String {
        return try {
            val regex = Regex("""$name="(.*?)"""", RegexOption.IGNORE_CASE)
            regex.find(this)?.groupValues?.getOrNull(1)?.trim().orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Everything after the first comma, trimmed. A line with no comma, or ending in the comma,
     * gives "".
     */
    private fun String.extractAfterComma(): String {
        return try {
            val i = indexOf(',')
            if (i >= 0 && i + 1 < length) substring(i + 1).trim() else ""
        } catch (_: Exception) {
            ""
        }
    }
}
