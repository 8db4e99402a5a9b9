package com.vellenix.tv

import android.text.Editable
import android.text.TextWatcher

public class SearchTextWatcher(private val activity: SeriesActivity) :
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val q = s?.toString() ?: ""
        // Repeated callbacks with unchanged text do not restart the search.
        if (q == activity.ultimaQuery) return
        activity.ultimaQuery = q
        // This clears every pending callback on buscaHandler, so only the last query within 140 ms
        // runs.
        activity.buscaHandler.removeCallbacksAndMessages(null)
        activity.buscaHandler.postDelayed(SeriesTextRunnable(activity, q, 3), 140)
    }

    override fun afterTextChanged(s: Editable?) {
    }

    companion object {
        fun applySearchQuery(activity: SeriesActivity, q: String) {
            activity.aplicarBusca(q)
        }
    }
}
