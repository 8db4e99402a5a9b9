/*
 * Handles the stream URL delivered at activity start. A blank URL clears tv.canalUrlAtual and
 * hides the loader. Unless forceHideListOnStart is set, it then opens the list and, 220 ms later,
 * focuses a category or the search box. A non-blank URL becomes the current channel and is played
 * unless tv.skipResumeAutoPlay blocks it. After that, the list is either reopened for the last
 * channel after a delay or hidden with focus moved to the player.
 */
package com.vellenix.tv

internal class PlayerActivityTvOnCreateCallback(
    private val tv: PlayerActivityTv,
    private val forceHideListOnStart: Boolean,
    private val forceAutoPlay: Boolean
) : (String) -> Unit {
    private companion object {
        private fun openLastChannelList(tv: PlayerActivityTv) {
            tv.abrirListaInicialDoUltimoCanal()
        }

        /**
         * With categories present, it focuses the current one and opens it in the player. With
         * none, focus falls back to the search input. Any exception from these view calls is
         * ignored.
         */
        private fun focusFirstCategoryOrSearch(tv: PlayerActivityTv) {
            try {
                if (tv.categoriasListaUI.isNotEmpty()) {
                    val idxCat = tv.obterPosicaoCategoriaAtualNaLista()
                    tv.focusCategoriaLive(idxCat)
                    tv.abrirCategoriaLiveNoPlayer(idxCat, true, true)
                } else {
                    tv.liveSearchInput.requestFocus()
                }
            } catch (_: Exception) {}
        }
    }

    override operator fun invoke(urlDb: String) {
        // Trimming first means a whitespace-only value takes the blank path.
        val urlDbTrimmed = urlDb.trim()
        if (urlDbTrimmed.isBlank()) {
            tv.canalUrlAtual = ""
            tv.hideLoadingCenter()
            if (!forceHideListOnStart) {
                tv.toggleList(true)
                tv.handler.postDelayed({ focusFirstCategoryOrSearch(tv) }, 220)
            }
            return
        }

        tv.canalUrlAtual = urlDbTrimmed
        // forceAutoPlay overrides skipResumeAutoPlay. For example, skipResumeAutoPlay=true with
        // forceAutoPlay=false skips tocar, while adding forceAutoPlay=true plays anyway.
        if (!tv.skipResumeAutoPlay || forceAutoPlay) {
            tv.tocar(tv.canalUrlAtual)
        }
        // If openedFromLastChannel and forceHideListOnStart are both true, the else branch runs
        // and hides the list. If both are false, the list is left as it is.
        if (tv.openedFromLastChannel && !forceHideListOnStart) {
            tv.handler.postDelayed({ openLastChannelList(tv) }, 220)
        } else if (forceHideListOnStart) {
            tv.toggleList(false)
            try { tv.playerView.requestFocus() } catch (_: Exception) {}
        }
    }
}
