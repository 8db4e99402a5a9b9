/*
 * Callback with no arguments that opens the activity's internal player for a stored position and
 * category.
 */
package com.vellenix.tv

internal class AbrirPlayerCallback(
    private val pos: Int,
    private val activity: MoviesActivity,
    private val catAtual: String
) : () -> Unit {
    override fun invoke() {
        openIfValid()
    }

    private fun openIfValid() {
        // Positions outside the current page list do nothing.
        if (pos in 0 until activity.filmesListaPage.size) {
            activity.abrirPlayerInterno(pos, catAtual)
        }
    }
}
