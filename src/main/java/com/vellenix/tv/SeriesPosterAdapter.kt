/*
 * Binds series entries to poster tiles in a list. For each name it uses the item's own logo first,
 * then a poster URL remembered in memory. If neither exists, it shows a placeholder while a
 * background thread asks the repository for one. setItems, addItems and clearAll increment
 * dataVersion, so background results tagged with an older version add no refresh. One
 * single-thread executor runs repository lookups and cache warming, a second asks Glide to fetch
 * posters ahead of scrolling, and ConcurrentHashMaps hold the name-to-URL cache and the in-flight
 * flags those threads share.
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
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

class SeriesPosterAdapter(private val ctx: Activity) : BaseAdapter() {

    private val items = ArrayList<SeriesItem>()
    private val inflater = LayoutInflater.from(ctx)
    private val repo = IPTVRepo(ctx)

    // ---- estado/caches ----
    private val cacheMem = ConcurrentHashMap<String, String>() // poster final (bd/logo)
    /**
     * Incremented on every list change; background tasks capture it when submitted and compare it
     * when they finish.
     */
    private var dataVersion = 0
    private val fetchingDb = ConcurrentHashMap<String, Boolean>()          // evita consultas concorrentes
    private val preloading = ConcurrentHashMap<String, Boolean>()          // preload por key nome
    private val ui = Handler(Looper.getMainLooper())

    // --- executors ---
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor { r -> newPosterThread(r) }
    /**
     * Kept apart from ioExecutor so Glide prefetches and repository lookups do not queue behind
     * each other.
     */
    private val preloadExecutor: ExecutorService = Executors.newSingleThreadExecutor { r -> newPrefetchThread(r) }

    /**
     * Caps how many items one warm pass examines; later items get a repository lookup only when
     * they are bound.
     */
    private val MAX_QUERY_PARAMS = 30

    private fun warmMemoryCacheFromItems(list: List<SeriesItem>) {
        // pré-popula cacheMem para não pedir tudo na hora do bind
        val version = dataVersion
        // The captured version lets the task stop as soon as the list is replaced.
        ioExecutor.execute { runWarmMemoryCache(list, version, this) }
    }


    private fun loadPosterAsync(nome: String) {
        if (nome.isBlank()) return
        // A name that already has a non-blank URL needs no lookup.
        cacheMem[nome]?.let { if (!it.isBlank()) return }
        // putIfAbsent marks the name as in flight, so rebinding the same name during a lookup
        // returns here; runLoadPoster clears the flag in its finally block.
        if (fetchingDb.putIfAbsent(nome, true) != null) return

        val version = dataVersion
        ioExecutor.execute { runLoadPoster(this, nome, version) }
    }

    private var lastPreloadStart = -1
    private fun preloadAround(center: Int) {
        if (items.isEmpty()) return
        val start = max(0, center - 1)
        // Repeated calls with the same start index are skipped; list changes reset this to -1.
        if (start == lastPreloadStart) return
        lastPreloadStart = start

        // Example: center 0 gives start max(0, -1) = 0 and end min(size, 8), so indices 0 through
        // 7 are prefetched.
        val end = min(items.size, start + 8)
        for (i in start until end) {
            val it = items[i]
            val key = it.nome.trim()
            if (key.isBlank()) continue

            val path = cacheMem[key] ?: it.logo.trim()
            if (path.isBlank()) continue

            // Only the call that inserts the flag schedules a fetch; applyPoster removes it when
            // done.
            if (preloading.putIfAbsent(key, true) == null) {
                preloadExecutor.execute { applyPoster(this, path, key) }
            }
        }
    }

    /**
     * getView and both prefetch helpers use these options with the same 180 by 260 size.
     */
    private val imgOptions: RequestOptions =
        RequestOptions()
            .override(180, 260)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .skipMemoryCache(false)
            .dontAnimate()
            .transform(CenterCrop(), RoundedCorners(24))

    /**
     * Runs on the main thread after 60 ms and prefetches the first eight items.
     */
    private fun preloadInitial() { ui.postDelayed({ runPreloadInitial(this) }, 60L) }

    fun setItems(list: List<SeriesItem>) {
        // Incremented first so tasks started for the previous list stop or skip their refresh.
        dataVersion++
        val keep = HashSet<String>(list.size)
        for (it in list) {
            val k = it.nome.trim()
            if (k.isBlank()) continue
            keep.add(k)
            val logo = it.logo.trim()
            // Logos are cached up front, so getView and the warm pass find them without a lookup.
            if (!logo.isBlank()) cacheMem[k] = logo
        }

        items.clear()
        items.addAll(list)

        // remove do cache o que não está mais na lista
        for (k in cacheMem.keys.toList()) {
            // Names still in the list keep their entry, including URLs found earlier in the
            // repository.
            if (!keep.contains(k)) cacheMem.remove(k)
        }

        // Reset so the next preload calls are not skipped as repeats of the old list's windows.
        lastPreloadStart = -1
        lastVisibleStart = -1
        lastVisibleEnd = -1
        warmMemoryCacheFromItems(list)
        notifyDataSetChanged()
        if (items.isNotEmpty()) preloadInitial()
    }

    fun addItems(list: List<SeriesItem>) {
        if (list.isEmpty()) return
        // Unlike setItems, no cache entries are dropped; appended names are only added.
        dataVersion++
        for (it in list) {
            val k = it.nome.trim()
            if (k.isBlank()) continue
            val logo = it.logo.trim()
            if (!logo.isBlank()) cacheMem[k] = logo
        }

        items.addAll(list)
        lastPreloadStart = -1
        lastVisibleStart = -1
        lastVisibleEnd = -1
        warmMemoryCacheFromItems(list)
        notifyDataSetChanged()
    }

    fun clearAll() {
        dataVersion++
        items.clear()
        cacheMem.clear()
        // Clearing the in-flight flags lets later binds start fresh lookups, and the version
        // increment silences pending refreshes.
        fetchingDb.clear()
        preloading.clear()
        lastPreloadStart = -1
        lastVisibleStart = -1
        lastVisibleEnd = -1
        notifyDataSetChanged()
    }

    /**
     * Stored in the row's tag; the rating views are nullable because the layout may lack them.
     */
    data class VH(
        val img: ImageView,
        val title: TextView,
        val ratingPill: LinearLayout?,
        val txtRating: TextView?
    )

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): SeriesItem = items[position]
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val v: View
        val h: VH
        if (convertView == null) {
            v = inflater.inflate(R.layout.item_series_poster, parent, false)

            val pill: LinearLayout? = v.findViewById(R.id.ratingPill)
            val txt: TextView? = v.findViewById(R.id.txtRating)

            h = VH(
                img = v.findViewById(R.id.imgPoster),
                title = v.findViewById(R.id.txtTitle),
                ratingPill = pill,
                txtRating = txt
            )
            v.tag = h
        } else {
            v = convertView
            // Recycled rows carry the VH set when they were inflated.
            h = convertView.tag as VH
        }

        val it = getItem(position)
        val nome = it.nome.trim()
        val logo = it.logo.trim()

        // TÍTULO: FORÇA 1 LINHA (não excede)
        h.title.text = nome
        h.title.isSingleLine = true
        h.title.ellipsize = TextUtils.TruncateAt.END
        h.title.isSelected = false // marquee "scrollante" desligado nos itens

        // A null rating counts as 0 and hides the pill.
        val tmdbRating = it.tmdb_rating ?: 0f
        if (h.ratingPill != null && h.txtRating != null) {
            if (tmdbRating > 0f) {
                h.ratingPill.visibility = View.VISIBLE
                // Locale.US keeps a dot as separator, so 7.456 shows as 7.5.
                h.txtRating.text = String.format(Locale.US, "%.1f", tmdbRating)
            } else {
                h.ratingPill.visibility = View.GONE
            }
        }
        // The item's logo wins, then a cached URL; otherwise the result is empty.
        val memPoster: String = if (!logo.isBlank()) {
            logo
        } else {
            if (cacheMem[nome].isNullOrBlank()) "" else cacheMem[nome] ?: ""
        }
        // The name in the image tag identifies which series this recycled view currently shows.
        h.img.tag = nome
        h.img.scaleType = ImageView.ScaleType.CENTER_CROP
        h.img.clipToOutline = true

        if (!memPoster.isBlank()) {
            cacheMem[nome] = memPoster
            Glide.with(ctx).load(memPoster).apply(imgOptions)
                .placeholder(R.drawable.tmdb_placeholder)
                .error(R.drawable.tmdb_placeholder)
                .into(h.img)
        } else {
            // The placeholder is drawn now; when runLoadPoster finds a URL it caches it and
            // refreshes, so this row is rebound with the cached URL.
            Glide.with(ctx)
                .load(R.drawable.tmdb_placeholder)
                .apply(imgOptions)
                .into(h.img)
            loadPosterAsync(nome)
        }

        return v
    }

    // 🔹 cache do “window” já preloadado
    private var lastVisibleStart = -1
    private var lastVisibleEnd = -1

    /**
     * Called with the visible positions; prefetches posters for a small window around them.
     */
    fun preloadVisibleWindow(firstVisible: Int, lastVisible: Int) {
        if (items.isEmpty()) return
        if (firstVisible < 0 || lastVisible < 0) return

        // evita refazer o mesmo window
        if (firstVisible == lastVisibleStart && lastVisible == lastVisibleEnd) return
        lastVisibleStart = firstVisible
        lastVisibleEnd = lastVisible

        // margem bem pequena (1 antes + 4 depois)
        val start = max(0, firstVisible - 1)
        // Example: first 10 and last 15 give indices 9 through 19 inclusive, capped at lastIndex.
        val end = min(items.lastIndex, lastVisible + 4)

        for (i in start..end) {
            val it = items[i]
            val key = it.nome.trim()
            if (key.isBlank()) continue

            // prioridade: cache em memória -> logo da série
            val path = cacheMem[key] ?: it.logo.trim()
            if (path.isBlank()) continue

            // evita disparar várias vezes o mesmo preload
            if (preloading.putIfAbsent(key, true) == null) {
                // cachePoster removes the flag when its fetch ends, so the key can be prefetched
                // again.
                preloadExecutor.execute { cachePoster(this, path, key) }
            }
        }
    }

    companion object {

        @JvmStatic
        fun newPosterThread(r: Runnable): Thread =
            Thread(r, "series-poster-io").apply { priority = Thread.NORM_PRIORITY }

        @JvmStatic
        fun newPrefetchThread(r: Runnable): Thread =
            Thread(r, "series-poster-preload").apply { priority = Thread.NORM_PRIORITY }

        @JvmStatic
        fun runWarmMemoryCache(list: List<SeriesItem>, version: Int, a: SeriesPosterAdapter) {
            with(a) {
                try {
                    var changed = false
                    // The version check returns from the whole function, not just the lambda, so a
                    // stale pass also posts no refresh.
                    list.take(MAX_QUERY_PARAMS).forEach { s ->
                        if (version != dataVersion) return

                        val key = s.nome.trim()
                        // setItems already cached every logo, so in practice only logo-less items
                        // reach the repository.
                        if (key.isBlank() || cacheMem.containsKey(key)) return@forEach

                        // prioridade: logo da própria série
                        val l = s.logo.trim()
                        if (!l.isBlank()) {
                            cacheMem[key] = l
                            changed = true
                            return@forEach
                        }

                        // senão, pega poster da série no banco
                        val posterDb = try {
                            // A failing lookup counts as no poster.
                            repo.getSeriesPoster(key).trim()
                        } catch (_: Exception) {
                            ""
                        }

                        if (!posterDb.isBlank()) {
                            cacheMem[key] = posterDb
                            changed = true
                        }
                    }
                    // One refresh for the whole pass, posted only if something was added and
                    // applied only if the version still matches.
                    if (changed) ui.post { notifyWarmCacheDone(version, this) }
                } catch (_: Exception) {
                }
            }
        }

        @JvmStatic
        fun notifyWarmCacheDone(version: Int, a: SeriesPosterAdapter) {
            if (version == a.dataVersion) a.notifyDataSetChanged()
        }

        @JvmStatic
        fun runLoadPoster(a: SeriesPosterAdapter, nome: String, version: Int) {
            with(a) {
                var path: String? = ""
                try {
                    // A repository exception returns at once; the finally block still clears the
                    // in-flight flag.
                    path = try {
                        repo.getSeriesPoster(nome)
                    } catch (_: Exception) {
                        return
                    }
                    if (!path.isNullOrBlank()) {
                        cacheMem[nome] = path
                        ui.post { notifyPosterLoaded(version, this) }
                    }
                } catch (_: Exception) {
                } finally {
                    // Cleared in every case, so a later bind can retry a name whose lookup found
                    // nothing.
                    fetchingDb.remove(nome)
                }
            }
        }

        @JvmStatic
        fun notifyPosterLoaded(version: Int, a: SeriesPosterAdapter) {
            if (version == a.dataVersion) a.notifyDataSetChanged()
        }

        @JvmStatic
        fun runPreloadInitial(a: SeriesPosterAdapter) {
            a.preloadAround(0)
        }

        @JvmStatic
        fun applyPoster(a: SeriesPosterAdapter, path: String, key: String) {
            try {
                // submit starts a background fetch into Glide's caches at the bind size; the
                // returned target is not kept.
                Glide.with(a.ctx).load(path).apply(a.imgOptions).submit(180, 260)
            } catch (_: Exception) {
            } finally {
                // Cleared even on failure so the name can be prefetched again.
                a.preloading.remove(key)
            }
        }

        @JvmStatic
        fun cachePoster(a: SeriesPosterAdapter, path: String, key: String) {
            try {
                // Same fetch as applyPoster; this one serves preloadVisibleWindow.
                Glide.with(a.ctx).load(path).apply(a.imgOptions).submit(180, 260)
            } catch (_: Exception) {
            } finally {
                a.preloading.remove(key)
            }
        }
    }
}
