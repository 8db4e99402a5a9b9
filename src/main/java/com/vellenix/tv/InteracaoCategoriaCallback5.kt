/*
 * Callback that reloads the current category's movies from the database through the activity,
 * passing true.
 */
package com.vellenix.tv

internal class InteracaoCategoriaCallback5(
    private val activity: MoviesActivity,
    private val catAtual: String
) : () -> Unit {
    override fun invoke() {
        loadCategory()
    }

    private fun loadCategory() {
        activity.carregarFilmesCategoriaDoDb(catAtual, true)
    }
}
