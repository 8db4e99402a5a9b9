/*
 * Sends a heartbeat, then posts itself again 25 seconds later; the loop stops once
 * activity.hbToken no longer equals token.
 */
package com.vellenix.tv

class HeartbeatLoop(
    private val token: Int,
    private val activity: PlayerActivityTv
) : Runnable {
    override fun run() {
        if (token != activity.hbToken) return
        activity.enviarHeartbeat(false)
        activity.handler.postDelayed(this, 25000L)
    }
}
