package com.vellenix.tv

import android.os.SystemClock
import androidx.media3.common.Player

/**
 * Self-rescheduling check every 2500 ms that stops once antiFreezeToken changes.
 */
class AntiFreezeLoop(
    private val token: Int,
    private val activity: PlayerActivityTv
) : Runnable {
    override fun run() {
        if (token != activity.antiFreezeToken) return

        val now = SystemClock.elapsedRealtime()

        // ===== ANTI-TRAVAMENTO (heurística) =====
        // Regra: se state==BUFFERING (2) e a posição não avança por mais de 15s => reconecta.
        val player = activity.activePlayer

        // Read failures count as state 0, which never triggers a reconnect.
        val st = try {
            if (player != null) player.playbackState else 0
        } catch (ex: Exception) {
            0
        }

        var pos = 0L
        try {
            pos = if (player != null) player.currentPosition else 0L
        } catch (ignored: Exception) {
        }

        // Atualiza baseline periodicamente
        if (now - activity.lastPosCheckAt > 2500L) {
            // Se a posição avançou mais de 300ms, consideramos que está vivo
            if (pos > activity.lastPosMs + 300) {
                // Example: positions 10000 then 10250 at the next check are within the 300 ms
                // margin, so this is not refreshed.
                activity.lastPlaybackOkAt = now
            }
            activity.lastPosMs = pos
            activity.lastPosCheckAt = now
        }

        val isBuffering = st == Player.STATE_BUFFERING
        if (isBuffering) {
            // Se ficou ~15s sem “progresso” (travado/congelado), reconecta
            if (now - activity.lastPlaybackOkAt > 15000L) {
                activity.showLoadingCenter("Reconectando...")
                activity.tocar(activity.canalUrlAtual)
                // Reset so the next reconnect waits another 15 s instead of firing on the next
                // tick.
                activity.lastPlaybackOkAt = now
            }
        }

        activity.antiFreezeHandler.postDelayed(this, 2500)
    }
}
