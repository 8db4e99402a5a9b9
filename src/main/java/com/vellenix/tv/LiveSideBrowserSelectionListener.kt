/*
 * Tracks channel selection in the live side list. It stores the position and resets the idle
 * timer, and loads that channel's EPG only while the channel list has focus. Losing the selection
 * while the list is shown restores focus after 40 ms.
 */
package com.vellenix.tv

import android.view.View
import android.widget.AdapterView

class LiveSideBrowserSelectionListener(private val tv: PlayerActivityTv) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        tv.lastChannelPosLive = position
        tv.resetListIdleAutoClose()
        if (tv.liveListCanais.hasFocus()) {
            tv.carregarEpgLateralDoCanal(tv.canaisListaLive.getOrNull(position))
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        if (tv.listVisible) {
            tv.handler.postDelayed(Runnable { restoreListFocus(tv) }, 40L)
        }
    }

    private fun restoreListFocus(tv: PlayerActivityTv) {
        tv.garantirFocoNaListaAberta(true)
    }
}
