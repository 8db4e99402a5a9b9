/*
 * Debounces search typing for one of two screens. A change that differs from the last recorded
 * query is stored, and any pending search task on that screen's handler is replaced. Only the text
 * left standing when the delay passes is searched.
 */
package com.vellenix.tv

import android.text.Editable
import android.text.TextWatcher

/**
 * The search watcher of two screens, one constructor each: PlayerActivityTv's live search and
 * SeriesActivity's search.
 */
class SearchTextWatcher private constructor(
    private val tv: PlayerActivityTv?,
    private val activity: SeriesActivity?
) : TextWatcher {

    constructor(tv: PlayerActivityTv) : this(tv, null)

    constructor(activity: SeriesActivity) : this(null, activity)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // When built for SeriesActivity, the series path handles every change and the live path is
        // skipped.
        if (activity != null) {
            onSeriesTextChanged(activity, s)
            return
        }
        if (tv == null) return
        val query = s?.toString().orEmpty()
        // Text identical to the last query schedules nothing, so no duplicate search runs.
        if (query == tv.ultimoQueryLive) return
        tv.ultimoQueryLive = query
        // Debounce the search; slower on low-RAM devices
        tv.buscaHandlerLive.removeCallbacksAndMessages(null)
        // The query passed on is trimmed only when the search finally runs; the stored
        // ultimoQueryLive keeps the raw text.
        tv.buscaHandlerLive.postDelayed(
            Runnable { applySearchQuery(tv, query) },
            if (tv.lowRamDevice) 420L else 280L,
        )
    }

    override fun afterTextChanged(s: Editable?) = Unit

    private fun applySearchQuery(tv: PlayerActivityTv, query: String) {
        tv.aplicarBuscaLiveNoPlayer(query.trim(), true)
    }

    private fun onSeriesTextChanged(activity: SeriesActivity, s: CharSequence?) {
        val q = s?.toString() ?: ""
        if (q == activity.ultimaQuery) return
        activity.ultimaQuery = q
        activity.buscaHandler.removeCallbacksAndMessages(null)
        // Series searches wait a fixed 140 ms whatever the device's memory.
        activity.buscaHandler.postDelayed(SeriesTextRunnable(activity, q, 3), 140)
    }

    companion object {
        /**
         * Hands the query to aplicarBusca as given, without trimming.
         */
        fun applySearchQuery(activity: SeriesActivity, q: String) {
            activity.aplicarBusca(q)
        }
    }
}
