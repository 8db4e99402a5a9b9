package com.vellenix.tv

class HeartbeatLoop(
    private val my: Int,
    private val activity: PlayerActivityTv
) : Runnable {
    override fun run() {
        // Stops once hbToken changes, and otherwise sends a heartbeat every 25 s.
        if (my != activity.hbToken) return
        activity.enviarHeartbeat(false)
        activity.handler.postDelayed(this, 25000L)
    }
}
