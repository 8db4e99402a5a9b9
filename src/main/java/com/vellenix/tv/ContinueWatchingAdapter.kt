/*
 * Feeds a RecyclerView row of titles to resume, dropping those isAdultContent flags when the
 * adapter is built. Binding fills the title, an optional subtitle and a progress bar. It then
 * shows the item's poster, one cached in foundPosters, or the logo while a catalogue lookup runs
 * on the shared single-thread executor and posts back through uiHandler. A click opens the
 * holder's current item: movies resolve their URL on that executor first, series open the details
 * screen, and anything else opens the TV player if it has a URL.
 */
package com.vellenix.tv

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/**
 * Home row of titles to resume: movies, series and live channels. Adult titles are left out. An
 * item without a poster gets one looked up in the local catalogue, off the main thread.
 */
class ContinueWatchingAdapter(
    val activity: Activity,
    items: List<ContinueWatchingItem>
) : RecyclerView.Adapter<ContinueWatchingAdapter.VH>() {

    /**
     * Filtered once at construction into a new list, so every position in getItemCount and
     * onBindViewHolder indexes the filtered titles and later changes to the caller's list are not
     * seen.
     */
    private val items: List<ContinueWatchingItem> =
        items.filterNot { ContinueWatchingAdapterKt.isAdultContent(it.title, it.category) }

    /**
     * Runnables posted here from the executor thread run on the main thread, where views may be
     * touched.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    /** Posters found by searchPoster, keyed by type and title. */
    private val foundPosters = HashMap<String, String>()

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val imgPoster: ImageView = view.findViewById(R.id.imgCwPoster)
        val txtTitle: TextView = view.findViewById(R.id.txtCwTitle)
        val txtSubtitle: TextView = view.findViewById(R.id.txtCwSubtitle)
        val progress: ProgressBar = view.findViewById(R.id.progressCw)
        // Set on every bind; the lookup callback compares it with the item it started for, and
        // open() reads it at event time, so a recycled holder neither loads nor opens a stale
        // item.
        var item: ContinueWatchingItem? = null

        fun open() {
            item?.let { this@ContinueWatchingAdapter.open(it) }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_continue_watching, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.item = item
        holder.txtTitle.text = item.title
        val subtitle = item.subtitle.orEmpty()
        holder.txtSubtitle.text = subtitle
        holder.txtSubtitle.visibility = if (subtitle.isBlank()) View.GONE else View.VISIBLE
        // coerceIn keeps the bar in range, e.g. 130 shows as 100, while visibility tests the raw
        // value, so 0 or a negative hides the bar.
        holder.progress.progress = item.progressPercent.coerceIn(0, 100)
        holder.progress.visibility = if (item.progressPercent > 0) View.VISIBLE else View.GONE

        // E.g. type "movie" and title "Storm" give "movie|Storm", so a movie and a series of the
        // same title keep separate cached posters.
        val key = item.type + "|" + item.title
        // A blank poster on the item counts as missing and falls back to one found by an earlier
        // lookup.
        val poster = item.poster?.takeIf { it.isNotBlank() } ?: foundPosters[key]
        if (!poster.isNullOrBlank()) {
            loadPoster(holder.imgPoster, poster)
        } else {
            // The logo replaces whatever a recycled holder last showed while the lookup runs.
            holder.imgPoster.setImageResource(R.drawable.logo)
            // E.g. title "News" with channelName "News" gives ["News"], so the same name is not
            // searched twice.
            val names = listOfNotNull(item.title, item.channelName).filter { it.isNotBlank() }.distinct()
            posterExecutor.execute(MultiTaskRunnable2(item.type, this, item.title, names, { found: String? ->
                if (!found.isNullOrBlank()) {
                    // Cached even when the holder has moved on, so the next bind of this item uses
                    // it without a new lookup.
                    foundPosters[key] = found
                    // The holder may have been recycled for another item meanwhile.
                    if (holder.item == item) loadPoster(holder.imgPoster, found)
                }
                Unit
            }))
        }

        holder.itemView.onFocusChangeListener = FocusChangeListener(0)
        holder.itemView.setOnKeyListener(KeyEventListener(0, holder))
        holder.itemView.setOnClickListener { holder.open() }
    }

    /**
     * Glide's error drawable covers failed loads; the catch covers exceptions thrown while
     * starting the request, such as for an activity already destroyed.
     */
    private fun loadPoster(view: ImageView, url: String) {
        try {
            Glide.with(activity).load(url).placeholder(R.drawable.logo).error(R.drawable.logo).into(view)
        } catch (_: Exception) {
            view.setImageResource(R.drawable.logo)
        }
    }

    private fun open(item: ContinueWatchingItem) {
        // Types other than "movie" and "series" are treated as live channels, and one without a
        // URL opens nothing.
        when (item.type) {
            "movie" -> openMovieFromNode(item)
            "series" -> {
                val intent = Intent(activity, SeriesDetailsActivity::class.java)
                intent.putExtra("serie", item.title)
                intent.putExtra("poster", item.poster.orEmpty())
                intent.putExtra("category", item.category.orEmpty())
                activity.startActivity(intent)
            }
            else -> {
                val url = item.url.orEmpty()
                if (url.isBlank()) return
                val intent = Intent(activity, PlayerActivityTv::class.java)
                intent.putExtra("url", url)
                intent.putExtra("canal_nome", item.channelName ?: item.title)
                // A null channelLogo falls back to the poster, and a null poster to an empty
                // string.
                intent.putExtra("canal_logo", item.channelLogo ?: item.poster.orEmpty())
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Resolves the movie's URL (from the item, else from the catalogue by name) off the main
     * thread, then opens the player on the main thread.
     */
    private fun openMovieFromNode(item: ContinueWatchingItem) {
        // Runs on the shared single-thread executor, so it waits behind any queued poster lookups
        // before the catalogue is queried.
        posterExecutor.execute {
            var url = item.url.orEmpty()
            var logo = item.poster.orEmpty()
            if (url.isBlank()) {
                // A failing lookup is swallowed and leaves the URL blank, so the tap opens
                // nothing.
                try {
                    val movie = IPTVRepo(activity).getMovieByNameLike(item.title)
                    if (movie != null) {
                        url = movie.url
                        if (logo.isBlank()) logo = movie.logo
                    }
                } catch (_: Exception) {
                }
            }
            if (url.isNotBlank()) {
                uiHandler.post(MovieDetailsTask(this, url, item.title, logo, 1))
            }
        }
    }

    companion object {
        /**
         * Held in the companion, so one thread serves every adapter instance and their tasks run
         * one at a time in submission order.
         */
        private val posterExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        @JvmStatic
        fun onItemKey(holder: VH, v: View, keyCode: Int, event: KeyEvent): Boolean {
            // Only key-down events count, and any other key is left unconsumed so default handling
            // still runs.
            if (event.action != KeyEvent.ACTION_DOWN) return false
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                holder.open()
                return true
            }
            return false
        }

        @JvmStatic
        fun onItemFocusChange(v: View, hasFocus: Boolean) {
            try {
                // Focus grows the card to 105% over 120 ms and losing it shrinks it back;
                // animation errors are ignored.
                v.animate()
                    .scaleX(if (hasFocus) 1.05f else 1.0f)
                    .scaleY(if (hasFocus) 1.05f else 1.0f)
                    .setDuration(120L)
                    .start()
            } catch (_: Exception) {
            }
        }

        @JvmStatic
        fun deliverNoPoster(cb: (String?) -> Unit) {
            cb(null)
        }

        /**
         * Hands the poster held in the ref to cb; deliverNoPoster is the counterpart that hands
         * null.
         */
        @JvmStatic
        fun deliverFoundPoster(cb: (String?) -> Unit, poster: Ref.ObjectRef<String>) {
            cb(poster.element)
        }

        /**
         * Runs on the poster thread. Tries each name in the catalogue of the item's type and hands
         * the first non-blank poster, or null, to cb on the main thread.
         */
        @JvmStatic
        fun searchPoster(type: String, adapter: ContinueWatchingAdapter, title: String, names: List<String>, cb: (String?) -> Unit) {
            val found = Ref.ObjectRef<String>()
            try {
                val repo = IPTVRepo(adapter.activity)
                // With no names the title is tried alone; blank names are skipped and the first
                // non-blank poster ends the loop.
                for (name in names.ifEmpty { listOf(title) }) {
                    if (name.isBlank()) continue
                    val poster = when (type) {
                        "movie" -> repo.getMovieByNameLike(name)?.logo
                        "series" -> repo.getSeriesPosterByName(name)
                        else -> repo.findLiveChannelByNameLike(name)?.logo
                    }
                    if (!poster.isNullOrBlank()) {
                        found.element = poster
                        break
                    }
                }
            } catch (_: Exception) {
            }
            // found is set only right before break, so an exception in the loop always arrives
            // here as not found; either way exactly one post to the main thread follows.
            if (found.element.isNullOrBlank()) {
                adapter.uiHandler.post(MultiRunnable(2, cb))
            } else {
                adapter.uiHandler.post(MultiTaskRunnable(cb, 11, found))
            }
        }
    }
}
