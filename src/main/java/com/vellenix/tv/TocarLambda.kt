/*
 * Changes channel with two ExoPlayers. invoke first does the blocking URL resolution and
 * media-source build, then posts a block to the handler that loads the source into the spare
 * nextPlayer while currentPlayer keeps the old stream on screen. After a short delay a
 * PlayerTocarTask is posted with the same players. switchPlayers then moves the view to
 * nextPlayer, stops the old player and swaps the activePlayer and preparingPlayer roles. Each
 * stage compares myZap with tv.zapToken, so work from an older channel change drops out.
 */
package com.vellenix.tv

import android.os.SystemClock
import androidx.media3.exoplayer.ExoPlayer

internal class TocarLambda(
    private val tv: PlayerActivityTv,
    private val originalUrl: String,
    private val myZap: Int,
    private val nextPlayer: ExoPlayer, private val currentPlayer: ExoPlayer
) : () -> Unit {
    override fun invoke() {
        try {
            // A URL that is only whitespace becomes blank after trim and is reported through task
            // code 11 without touching either player.
            val resolvedUrl = tv.resolvePlayableUrl(originalUrl).trim()
            if (resolvedUrl.isBlank()) {
                tv.handler.post(PlayerActivityTvTask(11, tv))
                return
            }

            val mediaSource = tv.createMediaSourceForUrl(resolvedUrl)

            tv.handler.post {
                // A newer zap has changed zapToken in the meantime, so this result is discarded
                // and nextPlayer is left as it is.
                if (myZap != tv.zapToken) return@post
                try {
                    tv.canalUrlAtual = resolvedUrl

                    // The spare player is stopped and emptied before loading, so it starts from a
                    // clean state.
                    nextPlayer.playWhenReady = false
                    nextPlayer.pause()
                    nextPlayer.stop()
                    nextPlayer.clearMediaItems()
                    nextPlayer.setMediaSources(
                        java.util.Collections.singletonList(
                            mediaSource
                        )
                    )
                    nextPlayer.prepare()
                    nextPlayer.playWhenReady = true
                    nextPlayer.play()

                    // nextPlayer gets 180 ms on low-RAM devices and 80 ms otherwise to start
                    // buffering before the swap task runs.
                    val delay = if (tv.lowRamDevice) 180L else 80L
                    tv.handler.postDelayed(
                        PlayerTocarTask(
                            myZap,
                            tv,
                            nextPlayer,
                            currentPlayer,
                            resolvedUrl,
                            0
                        ), delay
                    )
                } catch (e: Exception) {
                    // On failure, playback is retried through UrlRunnable after 1500 ms on
                    // low-RAM devices or 1000 ms otherwise.
                    tv.isSwitching = false
                    tv.showLoadingCenter("Reconectando...")
                    tv.handler.postDelayed(
                        UrlRunnable(
                            tv,
                            resolvedUrl,
                            0
                        ), if (tv.lowRamDevice) 1500L else 1000L
                    )
                }
            }

            // The heartbeat is sent once the load is posted, without waiting for the posted block
            // to run.
            tv.enviarHeartbeat(true)
        } catch (e: Exception) {
            // A failure in resolution or source creation clears isSwitching and then posts task
            // code 12.
            tv.isSwitching = false
            tv.handler.post(PlayerActivityTvTask(12, tv))
        }
    }

    companion object {
        fun onInvalidUrl(tv: PlayerActivityTv) {
            tv.isSwitching = false
            tv.hideLoadingCenter()
            tv.toast("URL inválida")
        }

        fun showOpenError(tv: PlayerActivityTv) {
            try {
                tv.showLoadingCenter("Erro ao abrir")
            } catch (ignored: Exception) {
            }
        }

        fun retryTocarAfterLambda(tv: PlayerActivityTv, resolvedUrl: String) {
            try {
                tv.tocar(resolvedUrl)
            } catch (ignored: Exception) {
            }
        }

        fun switchPlayers(
            myZap: Int, tv: PlayerActivityTv,
            nextPlayer: ExoPlayer, currentPlayer: ExoPlayer, resolvedUrl: String
        ) {
            // The token is checked again because a newer zap may have arrived during the delay. A
            // stale token returns here, before the finally block, so isSwitching is left
            // unchanged.
            if (myZap != tv.zapToken) return
            try {
                // The view moves to nextPlayer first and the old player is stopped afterwards.
                // Errors while stopping are ignored, so the role swap below still happens.
                tv.playerView.player = nextPlayer
                try {
                    currentPlayer.playWhenReady = false
                    currentPlayer.pause()
                    currentPlayer.stop()
                    currentPlayer.clearMediaItems()
                } catch (ignored: Exception) {
                }
                // The old player becomes preparingPlayer, the spare for the next zap, and
                // lastPlaybackOkAt records the time of the switch.
                tv.activePlayer = nextPlayer
                tv.preparingPlayer = currentPlayer
                tv.lastPlaybackOkAt = SystemClock.elapsedRealtime()
                tv.cancelQualityFallback()
                tv.hideLoadingCenter()
            } catch (e: Exception) {
                tv.showLoadingCenter("Reconectando...")
                tv.handler.postDelayed(
                    UrlRunnable(
                        tv,
                        resolvedUrl,
                        1
                    ), if (tv.lowRamDevice) 1500L else 1000L
                )
            } finally {
                // This runs whether the swap succeeded or fell back to a retry: it clears
                // isSwitching and calls agendarPreAquecimentoVizinho.
                tv.isSwitching = false
                tv.agendarPreAquecimentoVizinho()
            }
        }

        fun retryTocarAfterSwitch(tv: PlayerActivityTv, resolvedUrl: String) {
            try {
                tv.tocar(resolvedUrl)
            } catch (ignored: Exception) {
            }
        }
    }
}
