/*
 * Callback that forwards a loaded EPG list to PlayerActivityTv.applyEpgOverlayList to update the
 * overlay.
 */
package com.vellenix.tv

internal class EpgOverlayUpdate(
    private val tokenLocal: Int,
    private val activity: PlayerActivityTv,
    private val force: Boolean,
) : (List<PlayerActivityTv.EPGItem>) -> Unit {
    override fun invoke(novaLista: List<PlayerActivityTv.EPGItem>) {
        // A stale result is dropped unless force is set: token 3 against an epgToken of 4 passes
        // only when forced.
        if (tokenLocal != activity.epgToken && !force) return
        PlayerActivityTv.applyEpgOverlayList(activity, tokenLocal, force, novaLista)
    }
}
