/*
 * Downloads an XMLTV guide from the server, user and password saved in the "iptv" preferences,
 * turns it into a JSON cache of channels and per-channel programmes, and saves the raw XML, that
 * cache and a small last-update record. onHandleIntent runs the steps in order on the
 * IntentService worker thread: request fetches the body, parseXmltvToInternal builds a ParsedEPG,
 * and the files are then written. Before each step and at every exit, setState publishes the
 * running flag, ready flag, phase, percent and error code through shared preferences. The parser
 * builds each channel's name fields with extractChannelNumber, detectQuality, normalizeBaseName
 * and normalizeNameForMatch, and toMillis converts programme times.
 */
package com.vellenix.tv

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Xml
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.StringReader
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class EPGCacheService : IntentService("EPGCacheService") {

    /**
     * Built lazily on the first request call. The 180 second read timeout bounds how long a
     * stalled guide body can block the worker thread, and the pool keeps up to 8 idle connections
     * for 5 minutes.
     */
    private val apiClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(12L, TimeUnit.SECONDS)
        builder.readTimeout(180L, TimeUnit.SECONDS)
        builder.writeTimeout(40L, TimeUnit.SECONDS)
        builder.retryOnConnectionFailure(true)
        builder.connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES))
        builder.build()
    }

    companion object {
        /**
         * The JSON cache and last-update files live in this subdirectory, while epgXmlFile sits
         * directly in filesDir, so onHandleIntent creates the parent directories of both before
         * writing.
         */
        fun epgDir(context: Context) =
            File(context.filesDir, "epg")

        fun epgCacheFile(context: Context) =
            File(epgDir(context), "epg_cache.json")

        // The same file EpgUpdateService downloads and EpgIndexService reads.
        fun epgXmlFile(context: Context) =
            File(context.filesDir, "epg.xml")

        fun epgLastFile(context: Context) =
            File(epgDir(context), "epg_last.json")
    }

    /**
     * Only these five named entities are handled, and numeric references stay as written. Because
     * &amp; is replaced first, twice-escaped text such as "&amp;lt;" comes out as "<".
     */
    private fun decodeXmlEntities(value: String): String {
        return value
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
    }

    /**
     * Returns "" for a non-2xx status, a missing body or any exception, so callers see every kind
     * of failure as an empty string. The whole body is read into memory and NUL characters are
     * removed from it.
     */
    private fun request(u: String): String {
        return try {
            val builder = Request.Builder()
            builder.url(u)
            builder.get()
            builder.header("User-Agent", "IPTV/AndroidTV")
            builder.header("Accept", "*/*")
            builder.header("Connection", "Keep-Alive")
            val req = builder.build()
            apiClient.newCall(req).execute().use { response ->
                if (response.isSuccessful) response.body?.string()?.replace("\u0000", "") ?: "" else ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * All five keys go into one apply(), so readers see the phase, percent and flags change
     * together. The percent is clamped, so 120 is stored as 100, and the default error of ""
     * clears the error left by an earlier run.
     */
    private fun setState(prefs: SharedPreferences, running: Boolean, ready: Boolean, phase: String, percent: Int, error: String = "") {
        prefs.edit()
            .putBoolean("epg_cache_pronto", ready)
            .putBoolean("epg_download_running", running)
            .putString("epg_download_phase", phase)
            .putInt("epg_download_percent", percent.coerceIn(0, 100))
            .putString("epg_download_error", error)
            .apply()
    }

    // XMLTV time: yyyyMMddHHmmss with an optional +hhmm / -hhmm offset; without offset local time is used
    private fun toMillis(value: String): Long {
        val text = value.trim()
        if (text.isEmpty()) return 0L

        // The 14 digits are required and anything else returns 0, which the parser treats as an
        // invalid time. For example, a value without its seconds does not match.
        val m = Regex("""^(\d{4})(\d{2})(\d{2})(\d{2})(\d{2})(\d{2})(?:\s*([+-]\d{4}))?$""").find(text)
            ?: return 0L

        val year = m.groupValues[1].toInt()
        val month = m.groupValues[2].toInt() - 1
        val day = m.groupValues[3].toInt()
        val hour = m.groupValues[4].toInt()
        val minute = m.groupValues[5].toInt()
        val second = m.groupValues[6].toInt()
        val offsetRaw = m.groupValues[7]

        if (offsetRaw.isNotBlank()) {
            val sign = if (offsetRaw.startsWith("-")) -1 else 1
            // The regex guarantees a sign followed by four digits, so these substrings are always
            // in range.
            val offsetH = offsetRaw.substring(1, 3).toIntOrNull() ?: 0
            val offsetM = offsetRaw.substring(3, 5).toIntOrNull() ?: 0
            val offsetMinutes = sign * (offsetH * 60 + offsetM)

            // The fields are read as UTC wall time and then shifted by the offset. For example,
            // 120000 with +0300 gives 12:00 UTC minus 180 × 60000 ms, which is 09:00 UTC. Calendar
            // is lenient, so an out-of-range field such as day 32 rolls forward instead of
            // failing.
            val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            utc.set(Calendar.YEAR, year)
            utc.set(Calendar.MONTH, month)
            utc.set(Calendar.DAY_OF_MONTH, day)
            utc.set(Calendar.HOUR_OF_DAY, hour)
            utc.set(Calendar.MINUTE, minute)
            utc.set(Calendar.SECOND, second)
            utc.set(Calendar.MILLISECOND, 0)
            return utc.timeInMillis - offsetMinutes * 60_000L
        }

        // With no offset the device's default time zone decides the instant, so the same text
        // gives different millis on devices set to different zones.
        val local = Calendar.getInstance()
        local.set(Calendar.YEAR, year)
        local.set(Calendar.MONTH, month)
        local.set(Calendar.DAY_OF_MONTH, day)
        local.set(Calendar.HOUR_OF_DAY, hour)
        local.set(Calendar.MINUTE, minute)
        local.set(Calendar.SECOND, second)
        local.set(Calendar.MILLISECOND, 0)
        return local.timeInMillis
    }

    /**
     * The order of the steps matters because several patterns are anchored at the end. For
     * example, "12 - Canal Sports HD (alt)" loses "12 - ", then "(alt)", then " HD", then the word
     * "Canal", and becomes "Sports".
     */
    private fun normalizeChannelNameEPGJS(value: String): String {
        var name = decodeXmlEntities(value.trim())
        name = name.replace(Regex("^\\d+\\s*-\\s*"), "")
        name = name.replace(Regex("\\s*[\\(\\[]\\s*(alt|backup|op\\s*\\d+|opc\\s*\\d+|op\\d+)\\s*[\\)\\]]\\s*$", RegexOption.IGNORE_CASE), "")
        name = name.replace(Regex("\\s+(sd|hd|fhd|uhd|4k|8k|h\\.?\\s*d\\.?|f\\.?\\s*h\\.?\\s*d\\.?)\\s*$", RegexOption.IGNORE_CASE), "")
        name = name.replace(Regex("\\b(tv|canal|channel|ao\\s*vivo|aovivo|live)\\b", RegexOption.IGNORE_CASE), " ")
        // Runs of separators, including hyphens, dots and brackets, become a single space and are
        // collapsed by the next step.
        name = name.replace(Regex("[|_/\\\\\\-\\.\\(\\)\\[\\]]+"), " ")
        name = name.replace(Regex("\\s+"), " ")
        return name.trim()
    }

    /**
     * The checks go from highest to lowest quality and the first match wins. "UHD" does not match
     * \bHD\b because U is a word character, and "FULL HD" is caught as FHD before the HD check.
     */
    private fun detectQuality(value: String): String {
        val n = value.uppercase(Locale.getDefault())
        return when {
            Regex("\\bUHD\\b|\\b4K\\b|\\b8K\\b").containsMatchIn(n) -> "UHD"
            Regex("\\bFHD\\b|\\bFULL\\s*HD\\b").containsMatchIn(n) -> "FHD"
            Regex("\\bHD\\b").containsMatchIn(n) -> "HD"
            Regex("\\bSD\\b").containsMatchIn(n) -> "SD"
            else -> ""
        }
    }

    /**
     * Unlike the trailing-only rule in normalizeChannelNameEPGJS, this removes quality tokens
     * anywhere in the name. For example, "HD Sports 4K" becomes "Sports".
     */
    private fun normalizeBaseName(value: String): String {
        return normalizeChannelNameEPGJS(value)
            .replace(Regex("\\b(UHD|FHD|HD|SD|4K|8K)\\b", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    // Splits "123 - Name" into its number and name; without a number the number is 0
    private fun extractChannelNumber(value: String): Pair<Int, String> = (Regex("^(\\d{1,4})\\s*-\\s*(.+)$").find(value.trim())?.destructured?.let { (number, name) ->
        Pair(number.toIntOrNull() ?: 0, name.trim())
    } ?: Pair(0, value.trim()))

    /**
     * Accents are removed through NFD, so "Ação" becomes "acao". Tokens of one character and the
     * ignored words are dropped. For example, "TV Esporte Brasil" gives the tokens ["esporte"] and
     * the compact form "esporte". The JSONObject only serves to return both values together.
     */
    private fun normalizeNameForMatch(value: String): JSONObject {
        var text = Normalizer.normalize(normalizeChannelNameEPGJS(value.lowercase(Locale.getDefault())).lowercase(Locale.getDefault()), Normalizer.Form.NFD)
        text = text.replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
        text = text.replace(Regex("[^a-z0-9 ]"), " ")
        text = text.replace(Regex("\\s+"), " ").trim()
        val ignored = setOf("tv", "canal", "channel", "ao", "aovivo", "vivo", "live", "br", "brazil", "brasil")
        val tokens = text.split(" ").filter { it.isNotBlank() && it.length > 1 && !ignored.contains(it) }
        val compact = tokens.joinToString("")
        return JSONObject()
            .put("compact", compact)
            .put("tokens", JSONArray(tokens))
    }

    // Similarity of two channel names from 0 to 100
    private fun scoreMatch(channelName: String, epgChannelName: String): Int {
        val a = normalizeNameForMatch(channelName)
        val b = normalizeNameForMatch(epgChannelName)
        val ac = a.optString("compact", "")
        val bc = b.optString("compact", "")
        if (ac.isBlank() || bc.isBlank()) return 0
        if (ac == bc) return 100
        // When one compact form is a prefix of the other, the score is 80 plus 18 times the length
        // ratio. For example, "sports" against "sports2" gives 80 + 18 × 6/7 = 95.
        if (ac.startsWith(bc) || bc.startsWith(ac)) return (80 + 18 * (minOf(ac.length, bc.length).toDouble() / maxOf(ac.length, bc.length).toDouble())).toInt().coerceIn(80, 98)

        val aTokens = mutableSetOf<String>()
        val bTokens = mutableSetOf<String>()
        val aArray = a.optJSONArray("tokens") ?: JSONArray()
        val bArray = b.optJSONArray("tokens") ?: JSONArray()
        for (i in 0 until aArray.length()) aTokens.add(aArray.optString(i, ""))
        for (i in 0 until bArray.length()) bTokens.add(bArray.optString(i, ""))

        var common = 0
        for (t in aTokens) {
            if (bTokens.contains(t)) common++
        }

        // This is the Jaccard ratio: shared tokens divided by the size of the union of both token
        // sets.
        val tokenScore = if (aTokens.union(bTokens).isEmpty()) 0.0 else common.toDouble() / aTokens.union(bTokens).size.toDouble()
        // Prefix cases have already returned, so this only rewards one name appearing in the
        // middle or at the end of the other.
        val containsScore = if (ac.contains(bc) || bc.contains(ac)) 0.75 else 0.0

        var prefix = 0
        val limit = minOf(ac.length, bc.length)
        var i = 0
        while (i < limit && ac[i] == bc[i]) {
            prefix++
            i++
        }

        val prefixScore = if (limit == 0) 0.0 else prefix.toDouble() / limit.toDouble()
        // The penalty ranges from 0.8 to 1.0 and shrinks the score as the lengths drift apart. For
        // example, lengths 5 and 10 give 1 − 5/10 × 0.2 = 0.9.
        val lenPenalty = 1.0 - abs(ac.length - bc.length).toDouble() / maxOf(1.0, maxOf(ac.length, bc.length).toDouble()) * 0.2

        // The weights are 10 for the shared prefix, 15 for containment (0.75 × 20) and 70 for
        // tokens. For example, "news one" against "one news" shares all tokens but has no common
        // prefix, giving 70.
        return max(
            0,
            min(
                100,
                (lenPenalty * (prefixScore * 10.0 + (containsScore * 20.0 + tokenScore * 70.0))).toInt()
            )
        )
    }

    /**
     * A single pull pass over the whole string. The current* variables hold the channel or
     * programme being read, and text is taken only while currentTag names the element that holds
     * it.
     */
    private fun parseXmltvToInternal(xml: String): ParsedEPG {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))

        val channels = LinkedHashMap<String, JSONObject>()
        val programmesByChannel = LinkedHashMap<String, JSONArray>()

        var eventType = parser.eventType
        var currentTag = ""
        var currentChannelId = ""
        var currentChannelName = ""
        var currentProgrammeChannel = ""
        var currentProgrammeStart = ""
        var currentProgrammeStop = ""
        var currentProgrammeTitle = ""

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    // Any child start tag overwrites currentTag, and every end tag resets it to
                    // "". Because of this, text that comes after a nested element has closed is
                    // not captured.
                    currentTag = parser.name.orEmpty()
                    if (currentTag == "channel") {
                        currentChannelId = parser.getAttributeValue(null, "id").orEmpty()
                        currentChannelName = ""
                    }
                    if (currentTag == "programme") {
                        currentProgrammeChannel = parser.getAttributeValue(null, "channel").orEmpty()
                        currentProgrammeStart = parser.getAttributeValue(null, "start").orEmpty()
                        currentProgrammeStop = parser.getAttributeValue(null, "stop").orEmpty()
                        currentProgrammeTitle = ""
                    }
                }
                XmlPullParser.TEXT -> {
                    val text = parser.text?.trim().orEmpty()
                    if (text.isNotBlank()) {
                        // Only the first non-blank display-name or title is kept, because later
                        // ones are ignored once the value is set.
                        if (currentTag == "display-name" && currentChannelId.isNotBlank() && currentChannelName.isBlank()) currentChannelName = decodeXmlEntities(text)
                        if (currentTag == "title" && currentProgrammeChannel.isNotBlank() && currentProgrammeTitle.isBlank()) currentProgrammeTitle = decodeXmlEntities(text)
                    }
                }
                XmlPullParser.END_TAG -> {
                    val tag = parser.name.orEmpty()
                    if (tag == "channel") {
                        if (currentChannelId.isNotBlank()) {
                            // A channel without a display name falls back to its id, so its name
                            // fields are derived from the id.
                            if (currentChannelName.isBlank()) currentChannelName = currentChannelId
                            val parsed = extractChannelNumber(currentChannelName)
                            val quality = detectQuality(currentChannelName)
                            val baseName = normalizeBaseName(parsed.second)
                            val item = JSONObject()
                                .put("id", currentChannelId)
                                .put("name", parsed.second.ifBlank { currentChannelName })
                                .put("display_name", currentChannelName)
                                .put("number", parsed.first)
                                .put("quality", quality)
                                .put("base", baseName)
                                .put("name_norm", normalizeChannelNameEPGJS(parsed.second.ifBlank { currentChannelName }))
                                .put("base_norm", normalizeNameForMatch(baseName).optString("compact", ""))
                            // If a channel id appears twice, the later entry replaces the earlier
                            // one.
                            channels[currentChannelId] = item
                        }
                        currentChannelId = ""
                        currentChannelName = ""
                    }
                    if (tag == "programme") {
                        val start = toMillis(currentProgrammeStart)
                        val stop = toMillis(currentProgrammeStop)
                        // A programme is dropped when it has no channel, when either time failed
                        // to parse (0), or when stop is not after start. Programmes whose channel
                        // id has no channel entry are still kept.
                        if (currentProgrammeChannel.isNotBlank() && start > 0L && stop > start) {
                            val list = programmesByChannel.getOrPut(currentProgrammeChannel) { JSONArray() }
                            val event = JSONObject()
                                .put("title", currentProgrammeTitle.ifBlank { "Sem título" })
                                .put("startTime", start)
                                .put("endTime", stop)
                            list.put(event)
                        }
                        currentProgrammeChannel = ""
                        currentProgrammeStart = ""
                        currentProgrammeStop = ""
                        currentProgrammeTitle = ""
                    }
                    currentTag = ""
                }
            }
            eventType = parser.next()
        }

        val chArr = JSONArray()
        // The channels are ordered by a case-sensitive string comparison of display_name, so
        // uppercase names sort before lowercase ones.
        channels.values.sortedBy { it.optString("display_name", "") }.forEach { item ->
            chArr.put(item)
        }

        val programsObj = JSONObject()
        for ((channelId, arr) in programmesByChannel) {
            val list = mutableListOf<JSONObject>()
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i)
                if (item != null) list.add(item)
            }
            // sortBy is stable, so programmes with the same start time keep their document order.
            list.sortBy { it.optLong("startTime", 0L) }
            val sortedArr = JSONArray()
            list.forEach { sortedArr.put(it) }
            programsObj.put(channelId, sortedArr)
        }

        return ParsedEPG(chArr, programsObj)
    }

    /**
     * The intent's contents are not read. Every early return calls setState with running false,
     * ready false, phase "done" and an error code.
     */
    override fun onHandleIntent(intent: Intent?) {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        setState(prefs, true, false, "start", 0)

        // A trailing slash is removed so the URL below does not end up with "//epg.php".
        val servidor = prefs.getString("host", "")?.trim()?.trimEnd('/').orEmpty()
        val usuario = prefs.getString("user", "")?.trim().orEmpty()
        val senha = prefs.getString("pass", "")?.trim().orEmpty()
        if (servidor.isBlank() || usuario.isBlank() || senha.isBlank()) { setState(prefs, false, false, "done", 0, "host_user_pass_required"); return }

        // The credentials are URL-encoded so that characters such as & or spaces cannot break the
        // query string.
        val url = "$servidor/epg.php?username=${URLEncoder.encode(usuario, "UTF-8")}&password=${URLEncoder.encode(senha, "UTF-8")}"
        setState(prefs, true, false, "download_epg", 15)
        val raw = request(url)
        if (raw.isBlank()) { setState(prefs, false, false, "done", 0, "epg_download_failed"); return }
        // A body that contains "#EXTM3U" anywhere is rejected before parsing.
        if (raw.contains("#EXTM3U", ignoreCase = true)) { setState(prefs, false, false, "done", 0, "downloaded_m3u_instead_of_epg"); return }

        setState(prefs, true, false, "parse_epg", 45)
        // Any parser exception becomes null, and the elvis branch then records epg_parse_failed
        // and returns.
        val parsed = try { parseXmltvToInternal(raw) } catch (_: Exception) { null }
            ?: run { setState(prefs, false, false, "done", 0, "epg_parse_failed"); return }

        setState(prefs, true, false, "save_cache", 80)
        val cacheFile = epgCacheFile(this)
        val xmlFile = epgXmlFile(this)
        val lastFile = epgLastFile(this)
        try {
            // The files are written in order: XML first, then the cache, then the last-update
            // record. If a later write throws, the files already written stay on disk and the
            // state reports epg_save_failed.
            xmlFile.parentFile?.mkdirs()
            cacheFile.parentFile?.mkdirs()
            xmlFile.writeText(raw, Charsets.UTF_8)
            // Each currentTimeMillis call is separate, so generated_at and the timestamps written
            // below can differ by a few milliseconds.
            val finalObj = JSONObject().put("generated_at", System.currentTimeMillis()).put("channels", parsed.channels).put("programmes_by_channel", parsed.programmesByChannel)
            cacheFile.writeText(finalObj.toString(), Charsets.UTF_8)
            // size is the length of the body in characters, not bytes.
            lastFile.writeText(JSONObject().put("last_update", System.currentTimeMillis()).put("last_ok", System.currentTimeMillis()).put("size", raw.length).toString(), Charsets.UTF_8)
            prefs.edit().putLong("epg_cache_generated_at", System.currentTimeMillis()).apply()
        } catch (_: Exception) {
            setState(prefs, false, false, "done", 0, "epg_save_failed"); return
        }
        // The ready flag is only ever set to true here, after all three files and the preference
        // were written.
        setState(prefs, false, true, "done", 100, "")
        // Then the guide goes into the epg table; started only now, so that its download never
        // rewrites epg.xml while this service writes it.
        startService(Intent(this, EpgUpdateService::class.java))
    }

    /**
     * channels holds the channel objects sorted by display_name, and programmesByChannel maps each
     * channel id to its events sorted by startTime.
     */
    data class ParsedEPG(
        val channels: JSONArray,
        val programmesByChannel: JSONObject
    )
}
