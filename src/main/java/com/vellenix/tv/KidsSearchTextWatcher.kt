/*
 * Debounces search typing. Trimmed text equal to the activity's ultimaQuery is ignored; otherwise
 * it becomes ultimaQuery, pending searches are cancelled, and aplicarBusca runs 120 ms later.
 */
package com.vellenix.tv

import android.text.Editable
import android.text.TextWatcher

class KidsSearchTextWatcher(private val activity: KidsContentActivity) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Null text counts as an empty query; for example, "  ana " becomes "ana", which matches
        // an earlier "ana", so nothing is rescheduled.
        val q = s?.toString()?.trim() ?: ""
        if (q == activity.ultimaQuery) {
            return
        }
        activity.ultimaQuery = q
        activity.buscaHandler.removeCallbacksAndMessages(
            null)
        activity.buscaHandler.postDelayed(
            { activity.aplicarBusca(q) }, 120)
    }

    override fun afterTextChanged(s: Editable?) {}
}
