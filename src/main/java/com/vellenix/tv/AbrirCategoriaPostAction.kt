/*
 * Posts abrirCategoria, with the saved position and flags, to LiveActivity's handler instead of
 * calling it right away.
 */
package com.vellenix.tv

internal class AbrirCategoriaPostAction(
    private val liveActivity: LiveActivity,
    private val safePos: Int,
    private val restoreSelection: Boolean,
    private val focusRightAfter: Boolean
) : () -> Unit {

    override fun invoke() {
        liveActivity.handler.post {
            liveActivity.abrirCategoria(safePos, restoreSelection, focusRightAfter)
        }
    }
}
