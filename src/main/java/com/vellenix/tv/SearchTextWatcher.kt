package com.vellenix.tv

import android.text.Editable
import android.text.TextWatcher

class SearchTextWatcher(private val tv: PlayerActivityTv) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val query = s?.toString().orEmpty()
        // Identical text is ignored. Comparison uses untrimmed text, so "news " and "news" both
        // trigger a search.
        if (query == tv.ultimoQueryLive) return
        tv.ultimoQueryLive = query
        // Debounce the search; slower on low-RAM devices
        tv.buscaHandlerLive.removeCallbacksAndMessages(null)
        tv.buscaHandlerLive.postDelayed(
            Runnable { applySearchQuery(tv, query) },
            if (tv.lowRamDevice) 420L else 280L,
        )
    }

    override fun afterTextChanged(s: Editable?) = Unit

    private fun applySearchQuery(tv: PlayerActivityTv, query: String) {
        // Only the last query inside the delay reaches this point.
        tv.aplicarBuscaLiveNoPlayer(query.trim(), true)
    }
}
