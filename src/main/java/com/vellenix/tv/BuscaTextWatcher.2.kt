package com.vellenix.tv

import android.text.Editable
import android.text.TextWatcher

class BuscaTextWatcher(private val activity: MoviesActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Null text is treated as an empty query.
        val q = s?.toString().orEmpty()
        // Repeated identical text returns early, leaving any pending search queued.
        if (q == activity.ultimaQuery) return
        activity.ultimaQuery = q
        // Debounce: only the last query typed within 120 ms is applied
        activity.buscaHandler.removeCallbacksAndMessages(null)
        activity.buscaHandler.postDelayed({ runSearchQuery(activity, q) }, 120L)
    }

    /**
     * Runs on the search handler's thread once the 120 ms delay passes.
     */
    private fun runSearchQuery(activity: MoviesActivity, q: String) {
        activity.aplicarBusca(q)
    }

    override fun afterTextChanged(s: Editable?) {}
}
