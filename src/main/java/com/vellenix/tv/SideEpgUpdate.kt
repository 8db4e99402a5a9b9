/*
 * Applies a loaded EPG list to the side panel only while token still equals activity.epgSideToken;
 * otherwise the stale list is discarded.
 */
package com.vellenix.tv

internal class SideEpgUpdate(
    private val token: Int,
    private val activity: PlayerActivityTv,
) : (List<PlayerActivityTv.EPGItem>) -> Unit {
    override fun invoke(novaLista: List<PlayerActivityTv.EPGItem>) {
        if (token != activity.epgSideToken) return
        PlayerActivityTv.applySideEpgList(activity, token, novaLista)
    }
}
