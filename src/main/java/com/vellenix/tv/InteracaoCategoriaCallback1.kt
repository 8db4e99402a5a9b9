/*
 * Callback that reloads one category's movies from the database through the activity, always
 * passing true.
 */
package com.vellenix.tv

internal class InteracaoCategoriaCallback1(
    private val activity: MoviesActivity,
    private val cat: String
) : () -> Unit {
    override fun invoke() {
        loadCategory()
    }

    private fun loadCategory() {
        activity.carregarFilmesCategoriaDoDb(cat, true)
    }
}
