package com.vellenix.tv

import android.text.Editable
import android.text.TextWatcher

class BuscaTextWatcher(
    private val liveActivity: LiveActivity
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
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

    override fun afterTextChanged(s: Editable?) {}
}
