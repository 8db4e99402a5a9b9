/*
 * Debounces category selection in the live list. Each selection records its position, resets the
 * idle auto-close timer and replaces any task pending on focusHandlerLive with a new delayed one.
 * When that task fires, the category opens in the player only if the list is still shown and still
 * on that position.
 */
package com.vellenix.tv

import android.view.View
import android.widget.AdapterView

class CategorySelectionListener(private val tv: PlayerActivityTv) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        tv.lastCategoryPosLive = position
        tv.resetListIdleAutoClose()
        tv.focusHandlerLive.removeCallbacksAndMessages(null)
        tv.focusHandlerLive.postDelayed(
            Runnable { handleCategorySelected(position, tv) },
            if (tv.lowRamDevice) 220L else 140L,
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit

    private fun handleCategorySelected(position: Int, tv: PlayerActivityTv) {
        if (!tv.listVisible) return
        // Ignore if the selection moved on while the delay was pending
        if (tv.liveListCategorias.selectedItemPosition != position) return

        val categoria = tv.categoriasListaReal.getOrNull(position) ?: return
        // The same category is already loaded with channels, so the open list is only refocused
        // rather than reloaded.
        if (tv.lastCategoryRealLive == categoria && tv.canaisListaLive.isNotEmpty()) {
            tv.garantirFocoNaListaAberta(true)
            return
        }

        tv.abrirCategoriaLiveNoPlayer(position, true, false)
    }
}
