/*
 * Listens to one ExoPlayer and ignores its events whenever that player is no longer
 * tv.activePlayer. Buffering shows the loader unless a switch is in progress. Ready records the
 * time, cancels the quality fallback, hides the loader, clears audio track overrides and calls
 * agendarPreAquecimentoVizinho. Ended playback and player errors both re-run tocar on
 * tv.canalUrlAtual after a delay.
 */
package com.vellenix.tv

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

class PlayerActivityTvPlayerListener(
    private val player: ExoPlayer,
    private val tv: PlayerActivityTv,
    private val selector: DefaultTrackSelector
) : Player.Listener {
    companion object {
        /**
         * The URL is read when the posted task runs, not when it was posted, so a channel changed
         * during the delay is the one replayed.
         */
        fun replayAfterStateChange(tv: PlayerActivityTv) {
            try { tv.tocar(tv.canalUrlAtual) } catch (_: Exception) {}
        }

        fun replayAfterPlayerError(tv: PlayerActivityTv) {
            try { tv.tocar(tv.canalUrlAtual) } catch (_: Exception) {}
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Identity comparison means a listener left on an old player cannot drive the loader or
        // replay of the current one.
        if (player !== tv.activePlayer) return
        when (playbackState) {
            // carregando
            Player.STATE_BUFFERING -> if (!tv.isSwitching) tv.showLoadingCenter("")
            // pronto
            Player.STATE_READY -> {
                // elapsedRealtime is monotonic, so this timestamp is unaffected by wall-clock
                // changes.
                tv.lastPlaybackOkAt = SystemClock.elapsedRealtime()
                tv.cancelQualityFallback()
                tv.hideLoadingCenter()
                try {
                    val mapped = selector.currentMappedTrackInfo
                    if (mapped != null) {
                        // Overrides are cleared once for each audio renderer. Clearing an
                        // already-empty set just sets the same parameters again.
                        for (index in 0 until mapped.rendererCount) {
                            if (mapped.getRendererType(index) == C.TRACK_TYPE_AUDIO) {
                                val builder = selector.parameters.buildUpon()
                                builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                selector.setParameters(builder.build())
                            }
                        }
                    }
                } catch (_: Exception) {}
                tv.agendarPreAquecimentoVizinho()
            }
            // terminou
            Player.STATE_ENDED -> if (!tv.isSwitching && !tv.canalUrlAtual.isBlank()) {
                // The replay is skipped while switching channels or when no URL is set.
                tv.handler.postDelayed({ replayAfterStateChange(tv) }, 250)
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        if (player !== tv.activePlayer) return
        // With no current URL there is nothing to reconnect, so the error leaves the loader
        // untouched.
        if (tv.canalUrlAtual.isBlank()) return
        tv.showLoadingCenter("Reconectando...")
        // Low-RAM devices wait 1800 ms before retrying. All others wait 1200 ms.
        tv.handler.postDelayed({ replayAfterPlayerError(tv) }, if (tv.lowRamDevice) 1800L else 1200L)
    }
}
