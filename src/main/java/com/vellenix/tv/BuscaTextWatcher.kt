package com.vellenix.tv

import android.text.Editable
import android.text.TextWatcher

/**
 * The search watcher of two screens, one constructor each: LiveActivity (debounced by
 * searchDebounceMs, only while inputBuscar has focus) and MoviesActivity (debounced by 120 ms).
 */
class BuscaTextWatcher private constructor(
    private val liveActivity: LiveActivity?,
    private val activity: MoviesActivity?
) : TextWatcher {

    constructor(liveActivity: LiveActivity) : this(liveActivity, null)

    constructor(activity: MoviesActivity) : this(null, activity)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (activity != null) {
            onMoviesTextChanged(activity, s)
            return
        }
        if (liveActivity == null) return
        if (!liveActivity.inputBuscar.hasFocus()) return

        val q = s?.toString() ?: ""
        // Repeating the same text schedules nothing.
        if (q == liveActivity.ultimoQuery) return

        liveActivity.ultimoQuery = q
        liveActivity.lastQuerySnapshot = q

        // Clears every pending callback on buscaHandler, so only text that stays unchanged for
        // searchDebounceMs is searched.
        liveActivity.buscaHandler.removeCallbacksAndMessages(null)
        // Debounced search, only while the search field still has focus
        liveActivity.buscaHandler.postDelayed({
            if (liveActivity.inputBuscar.hasFocus()) {
                // Trimmed here, while ultimoQuery keeps the untrimmed text.
                liveActivity.aplicarBusca(q.trim(), true)
            }
        }, liveActivity.searchDebounceMs)
    }

    /**
     * MoviesActivity's search watcher.
     */
    private fun onMoviesTextChanged(activity: MoviesActivity, s: CharSequence?) {
        // Null text is treated as an empty query.
        val q = s?.toString().orEmpty()
        // Repeated identical text returns early, leaving any pending search queued.
        if (q == activity.ultimaQuery) return
        activity.ultimaQuery = q
        // Debounce: only the last query typed within 120 ms is applied
        activity.buscaHandler.removeCallbacksAndMessages(null)
        activity.buscaHandler.postDelayed({ runSearchQuery(activity, q) }, 120L)
    }

    override fun afterTextChanged(s: Editable?) {}

    companion object {
        /**
         * Runs on the search handler's thread once the 120 ms delay passes.
         */
        @JvmStatic
        fun runSearchQuery(activity: MoviesActivity, q: String) {
            activity.aplicarBusca(q)
        }
    }
}
