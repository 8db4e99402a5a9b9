/*
 * Debounces category selection. Each selection records the position, may preload the category,
 * cancels the pending open and posts a new one after openDebounceMs. pendingOpenSeq lets only the
 * newest runnable act. The runnable rechecks the load, search and suppression flags when it runs,
 * because they may have changed during the delay.
 */
package com.vellenix.tv

import android.view.View
import android.widget.AdapterView

class CategoryItemSelectedListener(
    private val liveActivity: LiveActivity
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        if (!liveActivity.carregou) return
        if (liveActivity.emModoBusca) return
        if (liveActivity.suppressAutoOpen) return

        liveActivity.lastCategoryPos = pos
        // Within 60 ms of the last swap there is no preload; the pending open is still replaced below.
        val swap = liveActivity.nowMs() - liveActivity.lastCategorySwapAt >= 60L
        // Only a swap restarts the 60 ms window. Selections at 0, 40 and 70 ms preload at 0 and 70
        // but not at 40.
        if (swap) liveActivity.lastCategorySwapAt = liveActivity.nowMs()

        liveActivity.categoriasListaReal.getOrNull(pos)?.takeIf { swap && it.isNotBlank() }
            ?.let { liveActivity.preloadCategoryIfNeeded(it) }

        liveActivity.pendingOpenRunnable?.let {
            try { liveActivity.handler.removeCallbacks(it) } catch (_: Exception) {}
        }
        liveActivity.pendingOpenSeq++
        val seq = liveActivity.pendingOpenSeq
        // Opens the category after the debounce if this selection is still the latest one
        liveActivity.pendingOpenRunnable = Runnable {
            try {
                if (!liveActivity.carregou) return@Runnable
                if (liveActivity.emModoBusca) return@Runnable
                if (liveActivity.suppressAutoOpen) return@Runnable
                if (seq != liveActivity.pendingOpenSeq) return@Runnable
                val cat = liveActivity.categoriasListaReal.getOrNull(pos) ?: return@Runnable
                if (cat.isBlank()) return@Runnable
                // Skips reopening a category that is already open at the same position under the
                // same name.
                if (liveActivity.lastOpenedCatPos == pos && liveActivity.lastOpenedCatReal == cat) return@Runnable
                val lockUntil = liveActivity.openLockMs.get()
                // A positive openLockMs holds a time before which automatic opens are refused.
                if (lockUntil > 0L && liveActivity.nowMs() < lockUntil) return@Runnable
                liveActivity.abrirCategoria(pos, false, false)
            } catch (_: Exception) {}
        }
        liveActivity.handler.postDelayed(liveActivity.pendingOpenRunnable!!, liveActivity.openDebounceMs)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
