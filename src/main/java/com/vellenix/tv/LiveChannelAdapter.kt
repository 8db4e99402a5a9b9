/*
 * Binds the rows of a TV channel list: each row shows the channel name, its logo, a favorite heart
 * and a one-line "now playing" text fetched from an EPG web service. getView resets each recycled
 * row and links row and heart for D-pad focus, then hands the cleaned name to bindEpgNow.
 * bindEpgNow looks the current program up in an in-memory LRU map, then in SharedPreferences, and
 * otherwise queues a fetch on a two-thread pool. Fetches are shared per canonical channel key
 * through epgInflight, and results are posted to the main thread, where each TextView's tag
 * decides whether it still wants them. Lookups try aliases built by gerarAliasesEpg, one request
 * each, until one returns a current program.
 */
package com.vellenix.tv

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.io.IOException
import java.text.Normalizer
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * items is the list that rows read through getCount and getItem. The superclass gets its own
 * ArrayList copy, and setItems keeps both in step.
 */
class LiveChannelAdapter(
    ctx: Context,
    private var items: List<LiveItem>
) : ArrayAdapter<LiveItem>(ctx, R.layout.item_live_channel, ArrayList(items)) {

    /**
     * openChannelClick checks liveActivity first. When the context is of neither type, clicks on a
     * row do nothing.
     */
    private val liveActivity = ctx as? LiveActivity
    private val playerActivity = ctx as? PlayerActivityTv

    /**
     * Invoked when D-pad right is pressed on a row's heart. With no callback set, the key is still
     * consumed.
     */
    var onRequestEpgFocus: (() -> Unit)? = null

    private val repo: IPTVRepo = IPTVRepo(ctx)

    /**
     * Pool threads post their results here, because the row views may only be changed on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Fetches for different keys run at most two at a time; the rest queue. Threads idle for 30 s
     * end, so the adapters of closed screens don't pile them up.
     */
    private val ioExec = ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }

    /**
     * Shared by every logo load: the placeholder shows while loading, on error and for a null
     * model, and rounded corners are applied to each logo.
     */
    private val glideOptions = RequestOptions()
        .placeholder(R.drawable.tmdb_placeholder)
        .error(R.drawable.tmdb_placeholder)
        .fallback(R.drawable.tmdb_placeholder)
        .dontAnimate()
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .transform(RoundedCorners(18))

    /**
     * Short timeouts bound the wait for each alias request. One channel may issue several requests
     * in turn on a pool thread.
     */
    private val epgClient: OkHttpClient =
        OkHttpClient.Builder().apply {
            connectTimeout(3L, TimeUnit.SECONDS)
            readTimeout(3L, TimeUnit.SECONDS)
            retryOnConnectionFailure(true)
        }.build()

    /**
     * Disk tier of the EPG cache. Each canonical key stores four values suffixed _text, _start,
     * _end and _fetched.
     */
    private val epgPrefs = ctx.getSharedPreferences("live_adapter_epg_cache_v2", Context.MODE_PRIVATE)

    /**
     * Times are epoch milliseconds. Empty text with zero start and end records that no current
     * program was found. fetchedAt drives the one-day TTL and the two-minute soft refresh.
     */
    data class EpgNowCache(
        val text: String,
        val programStart: Long,
        val programEnd: Long,
        val fetchedAt: Long
    )

    /**
     * Access-ordered LinkedHashMap capped at 120 entries: adding a 121st entry evicts the least
     * recently read or written key. Because a get also reorders the map and pool threads write to
     * it, reads are synchronized too.
     */
    private val epgCache = object : LinkedHashMap<String, EpgNowCache>(120, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, EpgNowCache>?): Boolean = size > 120
    }

    /**
     * Maps a canonical key to the TextViews waiting on its fetch. A key is present only from the
     * first enqueue until the worker removes it, just before it posts results.
     */
    private val epgInflight = ConcurrentHashMap<String, MutableList<TextView>>()
    private val epgTtlMs = TimeUnit.DAYS.toMillis(1)
    /**
     * A cached program older than this is still shown but is fetched again in the background.
     */
    private val epgNowSoftRefreshMs = TimeUnit.MINUTES.toMillis(2)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): LiveItem = items[position]

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row keeps its previous logo tag, listeners and texts, so every field below is
        // reset or overwritten.
        val v = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_live_channel, parent, false)

        val imgLogo = v.findViewById<ImageView>(R.id.imgLogo)
        val txtName = v.findViewById<TextView>(R.id.txtName)
        val txtEpgNow = v.findViewById<TextView?>(R.id.txtEpgNow)
        val imgFav = v.findViewById<ImageView>(R.id.imgFav)
        val holderRoot = v.findViewById<View>(R.id.borderContainer)
        val item = getItem(position)

        holderRoot.isFocusable = true
        holderRoot.isFocusableInTouchMode = true
        imgFav.isFocusable = true
        imgFav.isFocusableInTouchMode = true

        // Links row and heart horizontally for D-pad navigation. An id is generated only if a view
        // lacks one.
        if (holderRoot.id == View.NO_ID) holderRoot.id = View.generateViewId()
        if (imgFav.id == View.NO_ID) imgFav.id = View.generateViewId()
        holderRoot.nextFocusRightId = imgFav.id
        imgFav.nextFocusLeftId = holderRoot.id

        // The EPG lookup always uses the cleaned name. The label shows the raw name unless the
        // player preference show_channel_quality is false, and it defaults to true. For 'Sportv 2
        // FHD (Alt)' the label reads 'SPORTV 2 FHD (ALT)', while bindEpgNow gets 'Sportv 2'.
        val baseName = (item.nome ?: "").trim()
        val cleanName = limparQualidadeCanal(baseName)
        val displayName = if (shouldShowChannelQuality()) baseName else cleanName

        txtName.text = displayName.uppercase(Locale.getDefault())
        txtName.isSingleLine = true
        txtName.maxLines = 1
        txtName.textSize = 18f
        txtName.ellipsize = TextUtils.TruncateAt.END
        txtName.marqueeRepeatLimit = -1
        txtName.isSelected = false
        txtName.setHorizontallyScrolling(true)

        if (txtEpgNow != null) {
            txtEpgNow.textSize = 13f
            txtEpgNow.maxLines = 1
            txtEpgNow.ellipsize = TextUtils.TruncateAt.END
            txtEpgNow.setTextColor(Color.parseColor("#D0FFFFFF"))
            // Cleared so a recycled row never shows the previous channel's program while
            // bindEpgNow decides what to show.
            txtEpgNow.text = ""
            txtEpgNow.visibility = View.VISIBLE
        }

        // The URL is kept in the view tag, so a recycled row already showing the same logo is not
        // loaded again. A blank URL shows the placeholder and clears the tag, so the next
        // non-blank URL always loads.
        val logoUrl = item.logo?.trim().orEmpty()
        val currentLogoTag = imgLogo.tag as? String
        if (logoUrl.isNotBlank() && currentLogoTag != logoUrl) {
            imgLogo.tag = logoUrl
            Glide
                .with(context)
                .load(logoUrl)
                .thumbnail(0.25f)
                .apply(glideOptions)
                .into(imgLogo)
        } else if (logoUrl.isBlank()) {
            imgLogo.setImageResource(R.drawable.tmdb_placeholder)
            imgLogo.tag = null
        }

        refreshFav(item, imgFav)

        // A recycled row may already hold focus, so the marquee state is applied now rather than
        // on the next focus change.
        onChannelFocusChange(txtName, holderRoot, holderRoot.hasFocus())
        // While the list lays the focused row out again (temporarily detached) its focus goes and comes
        // back; the marquee is left as it is, or each switch would ask for another layout, without end.
        holderRoot.setOnFocusChangeListener { v2, hasFocus -> if (!v2.isTemporarilyDetached) onChannelFocusChange(txtName, v2, hasFocus) }

        // Listeners are set again on every bind so they capture this row's item and position, not
        // the ones the recycled view showed before.
        imgFav.setOnClickListener { toggleFavoriteAndRefresh(this, item, imgFav, it) }
        imgFav.setOnKeyListener { v2, keyCode, event -> handleFavoriteKey(this, item, holderRoot, imgFav, v2, keyCode, event) }

        holderRoot.setOnClickListener { openChannelClick(this, item, position, it) }
        // Only ACTION_DOWN is handled, so each press acts once. Other keys return false and keep
        // the default focus handling.
        holderRoot.setOnKeyListener { v2, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    imgFav.requestFocus()
                    true
                }

                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    openChannelClick(this, item, position, v2)
                    true
                }

                else -> false
            }
        }

        bindEpgNow(txtEpgNow, cleanName)

        return v
    }

    /**
     * If the repository lookup fails, the empty heart is shown instead of failing the bind.
     */
    private fun refreshFav(item: LiveItem, imgFav: ImageView) {
        val isFav = try { repo.isFavorite("live", item.url) } catch (_: Exception) { false }
        imgFav.setImageResource(if (isFav) R.drawable.ic_heart_on else R.drawable.ic_heart_off)
    }

    companion object {
        /**
         * Builds the ordered, duplicate-free list of names tried against the EPG service: the
         * cleaned name, the normalized key, fixed spellings for known networks, then shortened
         * forms of the key. For 'Globo Minas HD' the cleaned name is 'Globo Minas' and the key is
         * 'globo', so the result is ['Globo Minas', 'globo', 'Globo', 'Rede Globo'].
         */
        fun gerarAliasesEpg(channelName: String): List<String> {
            val original = limparQualidadeCanal(channelName).trim()
            val key = normalizarNomeCanalParaEpg(channelName)
            val aliases = linkedSetOf<String>()

            if (original.isNotBlank()) aliases += original
            if (key.isNotBlank()) aliases += key

            // Matched on the normalized key, so different source spellings reach the same alias
            // set. Keys outside this list add nothing here.
            when (key) {
                "globo" -> aliases += listOf("Globo", "globo", "Rede Globo")
                "record" -> aliases += listOf("Record", "record", "Record TV", "RecordTV")
                "sbt" -> aliases += listOf("SBT", "sbt")
                "band" -> aliases += listOf("Band", "band", "Bandeirantes", "Rede Band")
                "rede tv" -> aliases += listOf("RedeTV", "Rede TV", "redetv")
                "cultura" -> aliases += listOf("Cultura", "TV Cultura")
                "gazeta" -> aliases += listOf("Gazeta", "TV Gazeta")
                "cnt" -> aliases += listOf("CNT")
                "tv brasil" -> aliases += listOf("TV Brasil", "Brasil")
                "canal brasil" -> aliases += listOf("Canal Brasil")
                "multishow" -> aliases += listOf("Multishow")
                "megapix" -> aliases += listOf("Megapix")
                "sportv" -> aliases += listOf("SporTV", "sportv")
                "premiere" -> aliases += listOf("Premiere")
                "espn" -> aliases += listOf("ESPN")
                "discovery" -> aliases += listOf("Discovery")
                "cartoon network" -> aliases += listOf("Cartoon Network", "Cartoon")
                "nickelodeon" -> aliases += listOf("Nickelodeon", "Nick")
                "disney" -> aliases += listOf("Disney")
                "warner" -> aliases += listOf("Warner")
                "sony" -> aliases += listOf("Sony")
                "paramount" -> aliases += listOf("Paramount")
                "universal" -> aliases += listOf("Universal")
                "telecine" -> aliases += listOf("Telecine")
                "hbo" -> aliases += listOf("HBO")
            }

            aliases += reduzirNomeProgressivamente(key)
                .filter { it.isNotBlank() }

            return aliases.toList()
        }

        /**
         * Shortens a key into fallback names: the key without any words in placeWords, that
         * result's first word, the first two words, and the first word. For 'futura porto alegre'
         * this yields ['futura', 'futura porto'].
         */
        private fun reduzirNomeProgressivamente(nome: String): List<String> {
            val placeWords = setOf(
                "minas", "interior", "rio", "rj", "sp", "sao", "paulo", "são",
                "bahia", "goias", "goiás", "brasilia", "brasília", "curitiba",
                "porto", "alegre", "recife", "fortaleza", "regional", "local",
                "leste", "oeste", "norte", "sul", "centro", "vale"
            )

            val tokens = nome
                .split(" ")
                .map { it.trim() }
                .filter { it.isNotBlank() }

            if (tokens.isEmpty()) return emptyList()

            val out = linkedSetOf<String>()
            val withoutPlaces = tokens.filterNot { it in placeWords }

            // When every token is in placeWords, only the first-word and first-two-word forms
            // below are added.
            if (withoutPlaces.isNotEmpty()) {
                out += withoutPlaces.joinToString(" ")
                out += withoutPlaces.first()
            }

            if (tokens.size >= 2) out += tokens.take(2).joinToString(" ")
            out += tokens.first()
            return out.toList()
        }

        /**
         * Cleans the name, strips accents, lowercases it and removes tv, canal, quality tags and a
         * set of place and scope words, leaving only letters, digits and single spaces. The first
         * matching branch below wins. 'BandNews' becomes 'bandnews', which starts with 'band' and
         * so gives 'band'. A name that matches no branch is returned as the stripped text.
         */
        private fun normalizarNomeCanalParaEpg(nome: String?): String {
            val clean = limparQualidadeCanal(nome).trim()
            if (clean.isBlank()) return ""

            val normalized = Normalizer.normalize(clean, Normalizer.Form.NFD)
                .replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
                .lowercase(Locale.getDefault())
                .replace(Regex("\\b(tv|canal|hd|fhd|sd|4k|uhd)\\b"), " ")
                .replace(Regex("\\b(minas|rio|rj|sp|sao paulo|são paulo|bh|belo horizonte|brasilia|brasília|goias|goiás|goiania|goiânia|interior|news|nacional|regional|local)\\b"), " ")
                .replace(Regex("[^a-z0-9 ]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()

            return when {
                normalized.startsWith("sbt") -> "sbt"
                normalized.startsWith("globo") || normalized.contains("rede globo") || normalized.contains("tv globo") -> "globo"
                normalized.startsWith("record") || normalized.contains("record tv") || normalized.contains("recordtv") -> "record"
                normalized.startsWith("band") || normalized.contains("bandeirantes") || normalized.contains("rede band") -> "band"
                normalized.startsWith("rede tv") || normalized.startsWith("redetv") -> "rede tv"
                normalized.startsWith("cultura") || normalized.contains("tv cultura") -> "cultura"
                normalized.startsWith("gazeta") || normalized.contains("tv gazeta") -> "gazeta"
                normalized.startsWith("cnt") -> "cnt"

                // From here on, a name matches when the word appears anywhere in it, so when two
                // network names appear, the earlier branch decides.
                normalized.contains("tv brasil") -> "tv brasil"
                normalized.contains("canal brasil") -> "canal brasil"
                normalized.contains("multishow") -> "multishow"
                normalized.contains("megapix") -> "megapix"
                normalized.contains("sportv") || normalized.contains("spor tv") -> "sportv"
                normalized.contains("premiere") -> "premiere"
                normalized.contains("espn") -> "espn"
                normalized.contains("discovery") -> "discovery"
                normalized.contains("cartoon") -> "cartoon network"
                normalized.contains("nick") || normalized.contains("nickelodeon") -> "nickelodeon"
                normalized.contains("disney") -> "disney"
                normalized.contains("warner") -> "warner"
                normalized.contains("sony") -> "sony"
                normalized.contains("paramount") -> "paramount"
                normalized.contains("universal") -> "universal"
                normalized.contains("telecine") -> "telecine"
                normalized.contains("hbo") -> "hbo"

                else -> normalized
            }
        }

        /**
         * Strips accents, bracketed and parenthesized text, and quality, resolution, codec, audio,
         * language and live markers. Matching ignores case, but the remaining text keeps its case.
         * A single '-' or '|' survives, because only runs of two or more separators become a
         * space. 'Sportv 2 FHD (Alt) [BR]' becomes 'Sportv 2'. Null or blank input gives ''.
         */
        fun limparQualidadeCanal(v: String?): String {
            if (v.isNullOrBlank()) return ""

            return Normalizer.normalize(v, Normalizer.Form.NFD)
                .replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
                .replace(Regex("\\[[^\\]]+\\]"), " ")
                .replace(Regex("\\(([^)]+)\\)"), " ")
                .replace(Regex("(?i)\\b(fhd|full\\s*hd|fullhd|uhd|4k|8k|2k|hd|sd)\\b"), " ")
                .replace(Regex("(?i)\\b(1080p|1080|720p|720|480p|480|240p|240)\\b"), " ")
                .replace(Regex("(?i)\\b(h\\.\\s?265|h265|hevc|x265|av1|h\\.\\s?264|h264|x264)\\b"), " ")
                .replace(Regex("(?i)\\b(aac|ac3|eac3|ddp|dd|dolby|dts|atmos)\\b"), " ")
                .replace(Regex("(?i)\\b(legendado|dublado|dual\\s*audio|dual|audio\\s*pt|audio\\s*br|pt\\-br|ptbr|br)\\b"), " ")
                .replace(Regex("(?i)\\b(online|ao\\s*vivo|live)\\b"), " ")
                .replace(Regex("(?i)\\b(tv aberta|aberta|nacional)\\b"), " ")
                .replace(Regex("[|•·_\\-]{2,}"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
        }

        /**
         * Errors from the toggle are ignored. The heart is then read back from the repository, so
         * it shows whatever state was stored.
         */
        @JvmStatic
        fun toggleFavoriteAndRefresh(adapter: LiveChannelAdapter, item: LiveItem, imgFav: ImageView, view: View?) {
            try { adapter.repo.toggleFavorite("live", item.nome, item.logo, item.url, item.categoria ?: "") } catch (_: Exception) {}
            adapter.refreshFav(item, imgFav)
        }

        /**
         * liveActivity, when present, receives the item itself. Otherwise playerActivity receives
         * the row position, clamped to at least 0.
         */
        @JvmStatic
        fun openChannelClick(adapter: LiveChannelAdapter, item: LiveItem, position: Int, view: View?) {
            if (adapter.liveActivity != null) {
                adapter.liveActivity.abrirPlayerTelaCheiaExternaPorItem(item)
                return
            }
            if (adapter.playerActivity != null) {
                adapter.playerActivity.tocarCanalSelecionadoDoBrowser(position.coerceAtLeast(0))
            }
        }

        /**
         * Heart keys on ACTION_DOWN: left returns focus to the row, center or enter toggles the
         * favorite, and right calls onRequestEpgFocus. Each of these is consumed even when nothing
         * else happens.
         */
        @JvmStatic
        fun handleFavoriteKey(adapter: LiveChannelAdapter, item: LiveItem, holderRoot: View, imgFav: ImageView, view: View?, keyCode: Int, event: KeyEvent): Boolean {
            if (event.action != KeyEvent.ACTION_DOWN) return false
            return when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    holderRoot.requestFocus()
                    true
                }

                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    toggleFavoriteAndRefresh(adapter, item, imgFav, view)
                    true
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    adapter.onRequestEpgFocus?.invoke()
                    true
                }

                else -> false
            }
        }

        /**
         * A marquee scrolls only while the TextView is selected, so gaining focus sets both.
         * Losing focus returns the name to an end ellipsis.
         */
        @JvmStatic
        fun onChannelFocusChange(txtName: TextView, view: View?, hasFocus: Boolean) {
            if (hasFocus) {
                txtName.ellipsize = TextUtils.TruncateAt.MARQUEE
                txtName.marqueeRepeatLimit = -1
                txtName.isSelected = true
            } else {
                txtName.ellipsize = TextUtils.TruncateAt.END
                txtName.isSelected = false
            }
        }

        /**
         * Runs on the main thread with every view that waited on cacheKey. A waiting view is
         * updated only if its tag still names this key, meaning it still shows the same channel,
         * even if it was rebound since. The view that started the fetch is checked once more
         * against its exact tag. An exception for one view does not stop the others.
         */
        @JvmStatic
        fun notifyWaitingViews(targets: List<TextView>, target: TextView, cacheKey: String, result: EpgNowCache, viewTag: String) {
            targets.forEach { textView ->
                try {
                    val tag = textView.tag as? String
                    if (tag?.startsWith("epg|$cacheKey|") == true) {
                        textView.text = result.text
                    }
                } catch (_: Exception) {
                }
            }

            try {
                if (target.tag == viewTag) {
                    target.text = result.text
                }
            } catch (_: Exception) {
            }
        }

        @JvmStatic
        fun applyFunction(combiner: Function2<Any?, Any?, Any?>, first: Any?, second: Any?): Any? =
            combiner.invoke(first, second)
    }

    /**
     * Refills the superclass copy as well, then notifyDataSetChanged makes the list rebind the
     * visible rows with the new items.
     */
    fun setItems(novos: List<LiveItem>) {
        items = novos
        clear()
        addAll(novos)
        notifyDataSetChanged()
    }

    /**
     * Looks in three tiers, in order: memory, disk, network. A usable memory or disk entry is
     * shown at once and refreshed in the background only when shouldSoftRefresh says so; a disk
     * hit is also copied into memory. With neither, the line stays blank until the fetch posts.
     */
    private fun bindEpgNow(txtEpgNow: TextView?, channelName: String) {
        if (txtEpgNow == null) return

        val clean = channelName.trim()
        if (clean.isBlank()) {
            txtEpgNow.text = ""
            txtEpgNow.tag = null
            return
        }

        val cacheKey = canonicalEpgKey(clean)
        // nanoTime makes each bind's tag unique, so a TextView rebound to another channel stops
        // matching a fetch it started earlier.
        val viewTag = "epg|$cacheKey|${System.nanoTime()}"
        txtEpgNow.tag = viewTag

        val now = System.currentTimeMillis()
        val mem = synchronized(epgCache) { epgCache[cacheKey] }

        if (mem != null && isEpgNowCacheUseful(mem, now)) {
            txtEpgNow.text = mem.text
            if (shouldSoftRefresh(mem, now)) {
                enqueueBackgroundRefresh(cacheKey, clean, txtEpgNow, viewTag, saveToDisk = true)
            }
            return
        }

        val disk = loadDiskEpgNow(cacheKey)
        if (disk != null && isEpgNowCacheUseful(disk, now)) {
            synchronized(epgCache) { epgCache[cacheKey] = disk }
            txtEpgNow.text = disk.text
            if (shouldSoftRefresh(disk, now)) {
                enqueueBackgroundRefresh(cacheKey, clean, txtEpgNow, viewTag, saveToDisk = true)
            }
            return
        }

        // With saveToDisk false, the worker does not read the disk entry as a fallback, since it
        // was just found missing or unusable.
        txtEpgNow.text = ""
        enqueueBackgroundRefresh(cacheKey, clean, txtEpgNow, viewTag, saveToDisk = false)
    }

    /**
     * The flag only decides whether the worker loads the disk entry as a fallback.
     * carregarEpgAgoraCacheado writes to disk on every completed fetch either way.
     */
    private fun enqueueBackgroundRefresh(cacheKey: String, channelName: String, target: TextView, viewTag: String, saveToDisk: Boolean) {
        // Only the first caller for a key fetches; later views wait for that result.
        val waiting = epgInflight.compute(cacheKey) { _, current ->
            val list = current ?: mutableListOf()
            list.add(target)
            list
        }
        // compute always returns the list, so this checks whether other views were already queued
        // under this key.
        if (waiting != null && waiting.size > 1) return

        ioExec.execute {
            // carregarEpgAgoraCacheado returns null only when there are no aliases. An IOException
            // from a request lands in the catch, which prefers the last disk entry, so a network
            // failure keeps showing the known program.
            val result = try {
                val disk = if (saveToDisk) loadDiskEpgNow(cacheKey) else null
                val fetched = carregarEpgAgoraCacheado(channelName, cacheKey)
                fetched
                    ?: disk
                    ?: EpgNowCache("", 0L, 0L, System.currentTimeMillis())
            } catch (_: Exception) {
                loadDiskEpgNow(cacheKey) ?: EpgNowCache("", 0L, 0L, System.currentTimeMillis())
            }

            // The result is cached even when it is empty, replacing any older entry for the key.
            synchronized(epgCache) {
                epgCache[cacheKey] = result
            }

            // Removing the key before posting lets the next bind of this channel start a new
            // fetch. Every view queued so far is in the removed list and gets the result.
            val targets = epgInflight.remove(cacheKey).orEmpty()
            mainHandler.post { notifyWaitingViews(targets, target, cacheKey, result, viewTag) }
        }
    }

    /**
     * Tries each alias with one request, in order, and keeps the first current program, shortened
     * to 48 characters and saved to disk. When no alias matches, an empty entry is saved instead,
     * overwriting any earlier program for the key. An IOException from a request stops the loop
     * and propagates to the caller.
     */
    private fun carregarEpgAgoraCacheado(channelName: String, cacheKey: String): EpgNowCache? {
        val aliases = gerarAliasesEpg(channelName)
        if (aliases.isEmpty()) return null

        aliases.forEach { alias ->
            val item = buscarProgramaAtualItemPorCanal(alias)
            if (item != null) {
                val text = item.title.ifBlank { "Sem programação" }.ellipsize(48)
                val cache = EpgNowCache(text, item.startTime, item.endTime, System.currentTimeMillis())
                saveDiskEpgNow(cacheKey, cache)
                return cache
            }
        }

        val empty = EpgNowCache("", 0L, 0L, System.currentTimeMillis())
        saveDiskEpgNow(cacheKey, empty)
        return empty
    }

    data class EpgItem(
        val title: String,
        val startTime: Long,
        val endTime: Long
    )

    /**
     * Asks the EPG service about one alias and returns the first listed entry whose start-to-end
     * window contains the current time. The body may be a bare array or an object holding an
     * 'items' array. Fields fall back from title to name, start to startTime and end to endTime.
     * Parse failures count as no program.
     */
    private fun buscarProgramaAtualItemPorCanal(canal: String): EpgItem? {
        return try {
            val base = "https://epg-api.example"
            val url = "$base/epg?channel=${Uri.encode(canal)}"
            val req = Request.Builder().apply {
                url(url)
                get()
            }.build()

            val resp = epgClient.newCall(req).execute()
            // The body is read before close, which use does even when the read throws.
            val body = resp.use { it.body?.string().orEmpty() }

            if (body.isBlank()) return null

            val root = if (body.trim().startsWith("[")) {
                JSONArray(body)
            } else {
                JSONObject(body).optJSONArray("items") ?: JSONArray()
            }

            val agora = System.currentTimeMillis()
            for (i in 0 until root.length()) {
                val obj = root.optJSONObject(i) ?: continue
                val title = obj.optString("title", obj.optString("name", "")).trim()

                // Values below 10^10 are taken as seconds and turned into milliseconds.
                val start = obj.optLong("start", obj.optLong("startTime", 0L)).let { raw ->
                    if (raw in 1L..9999999999L) raw * 1000L else raw
                }
                val end = obj.optLong("end", obj.optLong("endTime", 0L)).let { raw ->
                    if (raw in 1L..9999999999L) raw * 1000L else raw
                }

                // A missing time reads as 0, so entries without one are skipped, as are windows
                // that end at or before their start.
                if (start <= 0L || end <= 0L || end <= start) continue

                // The end is exclusive: at exactly the end time, only the next entry can match.
                if (agora >= start && agora < end) {
                    return EpgItem(
                        title = title.ifBlank { "Sem programação" },
                        startTime = start,
                        endTime = end
                    )
                }
            }

            null
        } catch (e: IOException) {
            // A failed request is not "no program": it goes up, so the cached program stays.
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /**
     * An entry is usable only if it was fetched within the last day and not in the future. With a
     * valid program window, it is usable only while now falls inside that window; without one,
     * only if it has text. An empty "no program" entry is therefore never usable, and that channel
     * is fetched again on each bind.
     */
    private fun isEpgNowCacheUseful(cache: EpgNowCache, now: Long): Boolean {
        if (cache.fetchedAt <= 0L) return false
        val age = now - cache.fetchedAt
        if (age !in 0L..epgTtlMs) return false

        if (cache.programStart > 0L && cache.programEnd > cache.programStart) {
            return now >= cache.programStart && now < cache.programEnd
        }

        return cache.text.isNotBlank()
    }

    /**
     * A negative age means the clock moved back since the fetch, which forces a refresh. Otherwise
     * a refresh is due once the program has ended or the entry is over two minutes old. For
     * example, an entry fetched 3 minutes ago with an hour of program left is still refreshed.
     */
    private fun shouldSoftRefresh(cache: EpgNowCache, now: Long): Boolean {
        val age = now - cache.fetchedAt
        if (age < 0L) return true
        if (cache.programEnd > 0L && now >= cache.programEnd) return true
        return age > epgNowSoftRefreshMs
    }

    /**
     * This key serves the memory map, the disk entries and the in-flight sharing. It keeps most
     * words, so 'Globo Minas HD' and 'Globo SP HD' get separate entries. Joined spellings are
     * split, and interior, regional, local, afilhada and afiliada are removed, so 'RecordTV
     * Interior FHD' becomes 'record tv'.
     */
    private fun canonicalEpgKey(channelName: String): String {
        var key = normalizeText(limparQualidadeCanal(channelName))
            .replace("recordtv", "record tv")
            .replace("redetv", "rede tv")
            .replace("tvglobo", "tv globo")
            .replace("spor tv", "sportv")

        listOf(
            "\\bafilhada\\b",
            "\\bafiliada\\b",
            "\\binterior\\b",
            "\\bregional\\b",
            "\\blocal\\b"
        ).forEach { regex ->
            key = key.replace(Regex(regex), " ")
        }

        return key.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Accents are stripped before lowercasing, and every character outside a-z, 0-9 and space
     * becomes a space, so 'Rede-TV!' becomes 'rede tv'.
     */
    private fun normalizeText(v: String?): String {
        return Normalizer.normalize(v ?: "", Normalizer.Form.NFD)
            .replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
            .lowercase(Locale.getDefault())
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Read on every bind, so a change to the preference shows the next time rows are drawn.
     */
    private fun shouldShowChannelQuality(): Boolean {
        return context.getSharedPreferences("player", Context.MODE_PRIVATE)
            .getBoolean("show_channel_quality", true)
    }

    /**
     * Cuts at max characters without adding any mark. A 60-character title keeps its first 48
     * characters, with trailing spaces trimmed.
     */
    private fun String.ellipsize(max: Int): String {
        val clean = trim()
        if (clean.isBlank()) return ""
        if (clean.length <= max) return clean
        return clean.substring(0, max).trim()
    }

    /**
     * Written in the background with apply. Failures are ignored, which leaves the memory entry as
     * the only copy.
     */
    private fun saveDiskEpgNow(cacheKey: String, cache: EpgNowCache) {
        try {
            epgPrefs.edit()
                .putString("${cacheKey}_text", cache.text)
                .putLong("${cacheKey}_start", cache.programStart)
                .putLong("${cacheKey}_end", cache.programEnd)
                .putLong("${cacheKey}_fetched", cache.fetchedAt)
                .apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Every saved entry stores _fetched, so a zero or missing value means nothing was saved for
     * the key. The other fields default to empty text and zero times, and read errors give null.
     */
    private fun loadDiskEpgNow(cacheKey: String): EpgNowCache? {
        return try {
            val fetchedAt = epgPrefs.getLong("${cacheKey}_fetched", 0L)
            if (fetchedAt <= 0L) return null

            EpgNowCache(
                text = epgPrefs.getString("${cacheKey}_text", "").orEmpty(),
                programStart = epgPrefs.getLong("${cacheKey}_start", 0L),
                programEnd = epgPrefs.getLong("${cacheKey}_end", 0L),
                fetchedAt = fetchedAt
            )
        } catch (_: Exception) {
            null
        }
    }
}
