package com.vellenix.tv

import android.os.SystemClock

/**
 * Reacts only while this listener's player is tv.activePlayer. Events from a player that has since
 * been replaced are dropped, so they cannot restart or hide loading for the wrong stream.
 */
class PlayerActivityTvPlayerListener(
    private val player: X.r_2,
    private val tv: PlayerActivityTv,
    private val selector: f0.o_2
) : Q.Y_2 {
    private companion object {
        private fun replayAfterStateChange(tv: PlayerActivityTv) {
            try { tv.tocar(tv.canalUrlAtual) } catch (_: Exception) {}
        }

        private fun replayAfterPlayerError(tv: PlayerActivityTv) {
            try { tv.tocar(tv.canalUrlAtual) } catch (_: Exception) {}
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (player !== tv.activePlayer) return
        when (playbackState) {
            // carregando
            2 -> if (!tv.isSwitching) tv.showLoadingCenter("")
            // pronto
            3 -> {
                tv.lastPlaybackOkAt = SystemClock.elapsedRealtime()
                tv.cancelQualityFallback()
                tv.hideLoadingCenter()
                try {
                    val mapped = selector.c
                    if (mapped != null) {
                        for (index in 0 until mapped.a) {
                            if ((mapped.b as IntArray)[index] == 1) {
                                val builder = f0.g_2(selector.e())
                                builder.e()
                                selector.l(f0.h_2(builder))
                            }
                        }
                    }
                } catch (_: Exception) {}
                // Always reached, because any exception from the selector block above is
                // swallowed.
                tv.agendarPreAquecimentoVizinho()
            }
            // terminou
            4 -> if (!tv.isSwitching && !tv.canalUrlAtual.isBlank()) {
                // An ended stream is replayed after 250 ms, but not during a channel switch or
                // when no URL is set.
                tv.handler.postDelayed({ replayAfterStateChange(tv) }, 250)
            }
        }
    }

    override fun onPlayerError(error: Q.U_2) {
        if (player !== tv.activePlayer) return
        if (tv.canalUrlAtual.isBlank()) return
        tv.showLoadingCenter("Reconectando...")
        // Retries after 1800 ms on low-RAM devices and 1200 ms otherwise. The replay reads
        // canalUrlAtual when it fires, so it follows any channel change made in between.
        tv.handler.postDelayed({ replayAfterPlayerError(tv) }, if (tv.lowRamDevice) 1800L else 1200L)
    }
}
