/*
 * Applies a loaded football game list to LiveActivity only while it is still wanted. It then fills
 * the adapter, ends the loading state, sets the empty hint, moves focus and preloads the next
 * category.
 */
package com.vellenix.tv

import android.view.View

internal class AbrirCategoriaJogosCallback(
    private val mySeq: Int,
    private val liveActivity: LiveActivity,
    private val adapterJogos: GameFootballAdapter,
    private val focusRightAfter: Boolean,
    private val safePos: Int
) : (List<LiveItem>) -> Unit {

    override fun invoke(jogos: List<LiveItem>) {
        // A newer load has bumped loadSeq, so this result is stale and is dropped without touching
        // the screen.
        if (mySeq != liveActivity.loadSeq.get()) return

        // The result is also dropped when another category has been opened since the load started.
        if (liveActivity.lastCategoryReal != "Jogos de Futebol") return

        liveActivity.canaisLista = jogos

        adapterJogos.setItems(jogos)
        liveActivity.setLoadingRightState(false)

        liveActivity.emptyRightHint.visibility = if (jogos.isEmpty()) View.VISIBLE else View.GONE
        liveActivity.emptyRightHint.text = if (jogos.isEmpty()) "Nenhum jogo disponível" else ""

        if (jogos.isNotEmpty()) {
            // Resets the remembered channel row to the first game.
            liveActivity.lastChannelPos = 0
            if (focusRightAfter) {
                liveActivity.handler.postDelayed({
                    try {
                        liveActivity.focusArea = LiveActivity.FocusArea.RIGHT
                        liveActivity.focusRightTop()
                    } catch (_: Exception) {}
                }, 60)
            } else {
                liveActivity.focusLeftCategoryAt(liveActivity.lastCategoryPos)
            }
        } else {
            liveActivity.focusLeftCategoryAt(liveActivity.lastCategoryPos)
        }

        // Preloads the category that follows safePos: safePos 2 preloads index 3. A missing or
        // blank name skips the preload.
        val next = liveActivity.categoriasListaReal.getOrNull(safePos + 1) ?: ""
        if (next.isNotBlank()) liveActivity.preloadCategoryIfNeeded(next)
    }
}
