package com.vellenix.tv

/**
 * Loop de progresso do EPG (roda rápido).
 */
class ProgressLoop(
    private val token: Int,
    private val activity: PlayerActivityTv
) : Runnable {
    override fun run() {
        // A new progressLoopToken ends this loop, and otherwise it repeats every second.
        if (token != activity.progressLoopToken) return
        activity.atualizarProgressoEPG()
        activity.progressHandler.postDelayed(this, 1000L)
    }
}
