/*
 * Looks up a channel's programme guide in a JSON cache file by fuzzy-matching a channel name
 * against the channels listed in that cache. getProgramsForChannel reads and parses the file, then
 * buildEpgListOnly cleans the requested name, scores it against every cached channel's name_norm
 * and base_norm with scoreMatch, and keeps the best channel if it reaches 45. That channel's id
 * selects its programmes from programmes_by_channel, which are filtered and sorted by start time.
 * The normalize helpers are pure string transforms, and the only held state is the Context used to
 * locate the file.
 */
package com.vellenix.tv

import android.content.Context
import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class EPGCacheRepo(private val context: Context) {

    /**
     * Built with optString, so a missing title becomes an empty string rather than null.
     */
    data class EPGItemLocal(
        val title: String?,
        val startTime: Long,
        val endTime: Long
    )

    /**
     * A missing file, unreadable text or malformed JSON all yield an empty list, the same result
     * as finding no matching channel.
     */
    fun getProgramsForChannel(channelName: String): List<EPGItemLocal> {
        val cacheFile = EPGCacheService.epgCacheFile(context)
        if (!cacheFile.exists()) return emptyList()

        return try {
            val cache = JSONObject(cacheFile.readText(Charsets.UTF_8))
            buildEpgListOnly(channelName, cache)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Missing "channels" or "programmes_by_channel" keys fall back to empty containers, so the
     * result is simply empty.
     */
    private fun buildEpgListOnly(channelName: String, cache: JSONObject): List<EPGItemLocal> {
        val channels = cache.optJSONArray("channels") ?: JSONArray()
        val programmesByChannel = cache.optJSONObject("programmes_by_channel") ?: JSONObject()

        // Example: "12 - Globo HD" loses its "12 - " prefix and trailing " HD" to become "Globo",
        // and its compact match form is "globo".
        val target = normalizeChannelNameEPGJS(channelName)
        val targetBase = normalizeBaseName(target)
        val targetBaseNorm = normalizeNameForMatch(targetBase).optString("compact")

        var best: JSONObject? = null
        var bestScore = 0

        for (i in 0 until channels.length()) {
            val channel = channels.optJSONObject(i) ?: continue
            val score1 = scoreMatch(target, channel.optString("name_norm", ""))
            val score2 = scoreMatch(targetBaseNorm, channel.optString("base_norm", ""))
            val score = maxOf(score1, score2)
            // The strict comparison keeps the earliest channel on ties and never selects a channel
            // scoring 0.
            if (score > bestScore) {
                bestScore = score
                best = channel
            }
        }

        if (best == null || bestScore < 45) return emptyList()

        val channelId = best.optString("id", "")
        if (channelId.isBlank()) return emptyList()

        val arr = programmesByChannel.optJSONArray(channelId) ?: JSONArray()
        val result = mutableListOf<EPGItemLocal>()
        for (i in 0 until arr.length()) {
            val programme = arr.optJSONObject(i) ?: continue
            result.add(
                EPGItemLocal(
                    title = programme.optString("title", ""),
                    startTime = programme.optLong("startTime", 0L),
                    endTime = programme.optLong("endTime", 0L)
                )
            )
        }
        // Drops entries whose start is zero or missing, or whose end is not after the start, then
        // orders them by start time.
        return result
            .filter { it.startTime > 0 && it.endTime > it.startTime }
            .sortedBy { it.startTime }
    }

    /**
     * Produces a "compact" string, which is the tokens joined without spaces, plus the token
     * array. Accents are removed by NFD decomposition followed by deletion of combining marks,
     * which turns "ação" into "acao". A name made only of stopwords, such as "Canal Brasil TV",
     * ends with no tokens and an empty compact.
     */
    private fun normalizeNameForMatch(value: String): JSONObject {
        val normalized = normalizeChannelNameEPGJS(value.lowercase(Locale.getDefault()))
            .lowercase(Locale.getDefault())
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex("[\\u0300-\\u036f]"), "")
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

        val stopwords = setOf(
            "tv", "canal", "channel", "ao", "aovivo", "vivo", "live",
            "br", "brazil", "brasil"
        )

        val tokens = normalized
            .split(" ")
            .filter { it.isNotBlank() && it.length > 1 && !stopwords.contains(it) }

        return JSONObject()
            .put("compact", tokens.joinToString(""))
            .put("tokens", JSONArray(tokens))
    }

    /**
     * Returns 0 if either compact form is empty and 100 if they are equal. If one compact form is
     * a prefix of the other, the score is 80 plus 18 times the shorter length over the longer
     * length. For example, "globo" against "globonews" gives 80 + 18×5/9 = 90.
     */
    private fun scoreMatch(left: String, right: String): Int {
        val leftInfo = normalizeNameForMatch(left)
        val rightInfo = normalizeNameForMatch(right)
        val leftCompact = leftInfo.optString("compact", "")
        val rightCompact = rightInfo.optString("compact", "")
        if (leftCompact.isBlank() || rightCompact.isBlank()) return 0
        if (leftCompact == rightCompact) return 100
        if (leftCompact.startsWith(rightCompact) || rightCompact.startsWith(leftCompact)) {
            return (80 + ((minOf(leftCompact.length, rightCompact.length).toDouble() / maxOf(leftCompact.length, rightCompact.length)) * 18)).toInt()
        }

        // Otherwise the score blends token overlap, containment and the shared leading characters.
        // For example, "band news" against "news band" has the same two tokens (overlap 1.0 → 70),
        // no containment, no shared first character and equal lengths, so it scores 70.
        val leftSet = mutableSetOf<String>()
        val rightSet = mutableSetOf<String>()
        val leftTokens = leftInfo.optJSONArray("tokens") ?: JSONArray()
        val rightTokens = rightInfo.optJSONArray("tokens") ?: JSONArray()

        for (i in 0 until leftTokens.length()) leftSet.add(leftTokens.optString(i, ""))
        for (i in 0 until rightTokens.length()) rightSet.add(rightTokens.optString(i, ""))

        var common = 0
        for (token in leftSet) {
            if (rightSet.contains(token)) common++
        }

        val union = (leftSet + rightSet).size
        val jaccardish = if (union == 0) 0.0 else common.toDouble() / union
        val containsBonus = if (leftCompact.contains(rightCompact) || rightCompact.contains(leftCompact)) 0.75 else 0.0

        var prefix = 0
        val minLength = minOf(leftCompact.length, rightCompact.length)
        for (i in 0 until minLength) {
            if (leftCompact[i] == rightCompact[i]) prefix++ else break
        }

        val prefixScore = if (minLength == 0) 0.0 else prefix.toDouble() / minLength
        // The penalty is the length difference over the longer length, which is below 1, so the
        // final factor reduces the score by at most 20%.
        val lenPenalty = abs(leftCompact.length - rightCompact.length) / maxOf(1.0, maxOf(leftCompact.length, rightCompact.length).toDouble())

        val score = 10.0 * prefixScore + (20.0 * containsBonus + 70.0 * jaccardish)
        return max(0, min(100, (score * (1 - lenPenalty * 0.2)).toInt()))
    }

    /**
     * Removes resolution tags anywhere as whole words, so "Globo HD Nordeste" becomes "Globo
     * Nordeste". The channel-name cleaner strips them only at the end.
     */
    private fun normalizeBaseName(name: String): String {
        return normalizeChannelNameEPGJS(name)
            .replace(Regex("\\b(UHD|FHD|HD|SD|4K|8K)\\b", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * The bracketed marker is removed before the quality suffix, so "ESPN HD (alt)" becomes "ESPN
     * HD" and then "ESPN". "05 - ESPN [Backup]" likewise reduces to "ESPN".
     */
    private fun normalizeChannelNameEPGJS(value: String): String {
        var name = value.trim()
        name = decodeXmlEntities(name)
        name = name.replace(Regex("^\\d+\\s*-\\s*"), "")
        name = name.replace(Regex("\\s*[\\(\\[]\\s*(alt|backup|op\\s*\\d+|opc\\s*\\d+|op\\d+)\\s*[\\)\\]]\\s*$", RegexOption.IGNORE_CASE), "")
        name = name.replace(Regex("\\s+(sd|hd|fhd|uhd|4k|8k|h\\.?\\s*d\\.?|f\\.?\\s*h\\.?\\s*d\\.?)\\s*$", RegexOption.IGNORE_CASE), "")
        name = name.replace(Regex("\\b(tv|canal|channel|ao\\s*vivo|aovivo|live)\\b", RegexOption.IGNORE_CASE), " ")
        name = name.replace(Regex("[|_/\\\\\\-\\.\\(\\)\\[\\]]+"), " ")
        name = name.replace(Regex("\\s+"), " ").trim()
        return name
    }

    /**
     * Only these five named entities are replaced, and numeric character references stay as they
     * are.
     */
    private fun decodeXmlEntities(text: String): String {
        return text
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
    }
}
