/*
 * Supplies a grid of movie posters: each row shows the trimmed title, a rating pill when the
 * rating is above zero, and a poster image loaded through Glide. A poster URL comes from the
 * item's logo, then from an in-memory map keyed by title, and otherwise from a TMDB search run in
 * the background. Three single-worker executors handle TMDB lookups, Glide preloading around the
 * visible window, and warming the map from logos or the repository for the first 30 items of each
 * list. A data version counter is bumped on every data change, and main-thread refreshes posted by
 * background work are dropped when their captured version is stale.
 */
package com.vellenix.tv

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * The passed list is mutated in place by setItems, addItems and clearAll, so the caller's list
 * changes with the adapter.
 */
class MoviePosterAdapter(private val ctx: Activity, private val items: MutableList<MovieItem>) : BaseAdapter() {

    // Incrementado a cada troca de dados; tarefas em segundo plano descartam resultados de versões antigas.
    private var dataVersion = 0

    private val inflater = LayoutInflater.from(ctx)
    /**
     * Persists and reads poster URLs by title through saveMoviePoster and getMoviePoster.
     */
    private val repo = IPTVRepo(ctx)
    /**
     * Background tasks post their notifyDataSetChanged calls through this main-looper handler.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Maps a trimmed title to a poster URL; it is concurrent because executor threads write it
     * while getView reads it.
     */
    private val cacheMem = ConcurrentHashMap<String, String>()
    /**
     * Holds titles with a TMDB request in flight; putIfAbsent lets only the first caller for a
     * title start a request.
     */
    private val fetchingTmdb = ConcurrentHashMap<String, Boolean>()
    /**
     * Holds titles whose Glide preload is being submitted, so the same title is not submitted
     * twice at once.
     */
    private val preloading = ConcurrentHashMap<String, Boolean>()

    // Uma thread por tipo de tarefa; ociosa por 30 s, ela termina, e a tela fechada não as acumula.
    private val tmdbExecutor: ExecutorService = ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, LinkedBlockingQueue())
    /**
     * Core size 0, max 1 and an unbounded queue mean tasks run one at a time behind a single
     * worker.
     */
    private val preloadExecutor: ExecutorService = ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, LinkedBlockingQueue())
    private val dbExecutor: ExecutorService = ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, LinkedBlockingQueue())

    // TMDB
    private val TMDB_KEY = "YOUR_TMDB_API_KEY"

    /**
     * The rating views are nullable, so layouts without them skip the rating block.
     */
    data class VH(val img: ImageView, val title: TextView, val ratingPill: LinearLayout?, val txtRating: TextView?)

    /**
     * The preload in updateItems also submits at 180x260 with these options, so its images share
     * Glide cache entries with getView's requests.
     */
    private val imgOptions: RequestOptions =
        RequestOptions()
            .override(180, 260)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .skipMemoryCache(false)
            .dontAnimate()
            .transform(CenterCrop(), RoundedCorners(24))

    // Evita últimos cálculos duplicados de janela.
    private var lastVisibleStart = -1
    /**
     * A value of -1 means no window is recorded, so the next preloadVisibleWindow call always
     * runs.
     */
    private var lastVisibleEnd = -1

    fun setItems(list: List<MovieItem>) {
        // The version is bumped first, so warm or fetch work started for the old list skips its
        // refresh.
        dataVersion++
        items.clear()
        items.addAll(list)

        lastVisibleStart = -1
        lastVisibleEnd = -1

        warmMemoryCacheFromItems(list)
        notifyDataSetChanged()
    }

    fun addItems(list: List<MovieItem>) {
        // An empty list returns before the version bump, so in-flight work is not invalidated for
        // nothing.
        if (list.isEmpty()) return

        dataVersion++
        items.addAll(list)

        lastVisibleStart = -1
        lastVisibleEnd = -1

        warmMemoryCacheFromItems(list)
        notifyDataSetChanged()
    }

    /**
     * Unlike setItems, this also empties the URL map and in-flight sets, so every title can be
     * resolved again.
     */
    fun clearAll() {
        dataVersion++
        items.clear()
        cacheMem.clear()
        preloading.clear()
        fetchingTmdb.clear()

        lastVisibleStart = -1
        lastVisibleEnd = -1

        notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun getItem(pos: Int) = items[pos]

    override fun getItemId(pos: Int) = pos.toLong()

    override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: VH
        val view: View

        if (convertView == null) {
            view = inflater.inflate(R.layout.item_movie_poster, parent, false)
            val img = view.findViewById<ImageView>(R.id.imgPoster)
            val title = view.findViewById<TextView>(R.id.txtTitle)
            val ratingPill = view.findViewById<LinearLayout>(R.id.ratingPill)
            val txtRating = view.findViewById<TextView>(R.id.txtRating)
            holder = VH(img, title, ratingPill, txtRating)
            view.tag = holder
        } else {
            view = convertView
            // This cast holds because every view created here gets a VH tag.
            holder = convertView.tag as VH
        }

        val m = getItem(pos)
        // The trimmed title is the key for cacheMem, preloading and fetching; the background
        // methods trim the same way so the keys match.
        val rawTitle = m.nome?.trim().orEmpty()
        val cachedUrl = m.logo?.trim().orEmpty()
        holder.title.text = rawTitle
        holder.title.isSingleLine = true
        holder.title.ellipsize = TextUtils.TruncateAt.END
        holder.title.isSelected = false
        holder.img.scaleType = ImageView.ScaleType.CENTER_CROP
        holder.img.clipToOutline = true
        holder.img.tag = rawTitle

        // RATING
        // Busca o rating diretamente do item
        val rating = try {
            m.tmdb_rating ?: 0f
        } catch (e: Exception) {
            0f
        }
        // Mostra o rating só quando for maior que zero
        if (holder.ratingPill != null && holder.txtRating != null) {
            if (rating > 0f) {
                holder.ratingPill.visibility = View.VISIBLE
                // Locale.US keeps a dot separator, e.g. 7.84f shows as "7.8".
                holder.txtRating.text = String.format(Locale.US, "%.1f", rating)
            } else {
                holder.ratingPill.visibility = View.GONE
            }
        }

        // 1) logo do item ou memória
        val memUrl =
            if (cachedUrl.isNotBlank()) cachedUrl
            else cacheMem[rawTitle]?.takeIf { it.isNotBlank() }.orEmpty()

        // The item's own logo wins over the map; storing it back lets preload and warm find it by
        // title.
        if (memUrl.isNotBlank()) {
            cacheMem[rawTitle] = memUrl
            Glide.with(ctx)
                .load(memUrl)
                .apply(imgOptions)
                .placeholder(R.drawable.tmdb_placeholder)
                .error(R.drawable.tmdb_placeholder)
                .into(holder.img)
            // Rows with a known URL return here and never reach the network.
            return view
        }

        // 2) placeholder imediato + TMDB em segundo plano
        Glide.with(ctx).load(R.drawable.tmdb_placeholder).apply(imgOptions).into(holder.img)
        // When the fetch stores a URL, the posted refresh re-runs getView, which then finds the
        // URL in cacheMem.
        fetchPosterFromTMDB(rawTitle)

        return view
    }

    /**
     * Preload por janela visível.
     */
    fun preloadVisibleWindow(startPos: Int, endPos: Int) {
        if (items.isEmpty()) return
        // Ranges such as (5, 3) or a negative start are ignored.
        if (startPos < 0 || endPos < startPos) return

        val safeStart = if (startPos < 0) 0 else startPos
        // Clamps to the last index, e.g. endPos 25 with 20 items gives 19.
        val safeEnd = if (endPos >= items.size) items.size - 1 else endPos

        // Repeated scroll callbacks for the same window do nothing.
        if (safeStart == lastVisibleStart && safeEnd == lastVisibleEnd) return
        lastVisibleStart = safeStart
        lastVisibleEnd = safeEnd

        // Pré-carrega as visíveis, uma antes e quatro depois
        val start = (safeStart - 1).coerceAtLeast(0)
        // With 30 items, visible 10..15 preloads 9..19, and visible 0..3 preloads 0..7.
        val end = (safeEnd + 4).coerceAtMost(items.size - 1)

        preloadExecutor.execute { updateItems(start, end, this) }
    }

    private fun fetchPosterFromTMDB(title: String) {
        if (title.isBlank()) return

        // Se já tem poster em memória, não faz nada.
        val memEarly = cacheMem[title]
        // Titles with a known URL never start a request.
        if (!memEarly.isNullOrBlank()) return

        if (fetchingTmdb.putIfAbsent(title, true) != null) return
        // The version is captured now, so a refresh finishing after a data change is dropped.
        val version = dataVersion

        tmdbExecutor.execute { runFetchPosterFromTmdb(title, this, version) }
    }

    /**
     * Pré-carrega em memória os pôsteres dos primeiros 30 itens, a partir do logo ou do repositório.
     */
    private fun warmMemoryCacheFromItems(list: List<MovieItem>) {
        val version = dataVersion
        // The version is captured after the bump in setItems or addItems, so warming stops once
        // newer data arrives.
        dbExecutor.execute { runWarmMemoryCache(list, version, this) }
    }

    companion object {
        @JvmStatic
        fun updateItems(start: Int, end: Int, adapter: MoviePosterAdapter) {
            try {
                for (i in start..end) {
                    // getOrNull skips indices beyond the current list size.
                    val it = adapter.items.getOrNull(i) ?: continue
                    val rawTitle = it.nome?.trim().orEmpty()
                    if (rawTitle.isBlank()) continue

                    // Only the map and logo are consulted; items with neither are skipped without
                    // any network call.
                    val cachedUrl = adapter.cacheMem[rawTitle]?.takeIf { it.isNotBlank() }
                        ?: it.logo?.trim()?.takeIf { it.isNotBlank() }
                        ?: continue

                    if (adapter.preloading.putIfAbsent(rawTitle, true) != null) continue
                    try {
                        Glide.with(adapter.ctx).load(cachedUrl).apply(adapter.imgOptions).submit(180, 260)
                    } catch (_: Exception) {
                    } finally {
                        // submit does not wait for the load, so the flag is cleared as soon as the
                        // request is queued.
                        adapter.preloading.remove(rawTitle)
                    }
                }
            } catch (_: Exception) {
            }
        }

        @JvmStatic
        fun runFetchPosterFromTmdb(title: String, adapter: MoviePosterAdapter, version: Int) {
            try {
                val encoded = URLEncoder.encode(title, "UTF-8")
                // The title is form-encoded, so "Toy Story" becomes "Toy+Story".
                val urlStr = "https://api.themoviedb.org/3/search/movie?api_key=${adapter.TMDB_KEY}&language=pt-BR&query=$encoded"
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpsURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.requestMethod = "GET"

                // The whole body is read, and the connection is disconnected even when reading
                // throws.
                val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                val json = JSONObject(body)
                val results = json.optJSONArray("results") ?: return

                if (results.length() > 0) {
                    // Only the first search result is used; a path like "/abc.jpg" becomes
                    // ".../t/p/w500/abc.jpg".
                    val posterPath = results.getJSONObject(0).optString("poster_path", "")
                    if (posterPath.isNotBlank()) {
                        val full = "https://image.tmdb.org/t/p/w500$posterPath"

                        // 1) RAM primeiro
                        adapter.cacheMem[title] = full

                        // 2) Repositório depois
                        try {
                            // This runs after the map write, so the current session still shows
                            // the poster if saving fails.
                            adapter.repo.saveMoviePoster(title, full)
                        } catch (_: Exception) {}

                        // 3) Uma atualização por item
                        adapter.ui.post { notifyIfPosterFetchCurrent(version, adapter) }
                    }
                }
            } catch (_: Exception) {
            } finally {
                // The flag is cleared on every exit, so titles that found no poster are searched
                // again on later getView calls.
                adapter.fetchingTmdb.remove(title)
            }
        }

        @JvmStatic
        fun runWarmMemoryCache(list: List<MovieItem>, version: Int, adapter: MoviePosterAdapter) {
            try {
                var filled = false
                // Only the first 30 items of the given list are warmed.
                for (it in list.take(30)) {
                    // Warming stops once setItems, addItems or clearAll has bumped the version.
                    if (version != adapter.dataVersion) return

                    val rawTitle = it.nome?.trim().orEmpty()
                    if (rawTitle.isBlank()) continue
                    if (adapter.cacheMem.containsKey(rawTitle)) continue

                    val logoUrl = it.logo?.trim().orEmpty()
                    if (logoUrl.isNotBlank()) {
                        adapter.cacheMem[rawTitle] = logoUrl
                        filled = true
                        continue
                    }

                    // A repository failure counts as a miss.
                    val db = try {
                        adapter.repo.getMoviePoster(rawTitle)?.trim().orEmpty()
                    } catch (_: Exception) {
                        ""
                    }

                    if (db.isNotBlank()) {
                        adapter.cacheMem[rawTitle] = db
                        filled = true
                    }
                }

                // One refresh is posted only when at least one title gained a URL.
                if (filled) adapter.ui.post { notifyIfWarmCacheCurrent(version, adapter) }
            } catch (_: Exception) {
            }
        }

        @JvmStatic
        fun notifyIfWarmCacheCurrent(version: Int, adapter: MoviePosterAdapter) {
            // The version is compared on the main thread, so a refresh for replaced data is
            // skipped.
            if (version == adapter.dataVersion) adapter.notifyDataSetChanged()
        }

        @JvmStatic
        fun notifyIfPosterFetchCurrent(version: Int, adapter: MoviePosterAdapter) {
            // Same stale check as for warming, applied to a finished TMDB fetch.
            if (version == adapter.dataVersion) adapter.notifyDataSetChanged()
        }
    }
}
