/*
 * Reselects ultimaCategoria, focuses the series grid, and selects its first item only when the
 * current page is not empty.
 */
package com.vellenix.tv

internal class SelectLastCategoryAction(private val activity: SeriesActivity) :
    () -> Unit {
    override fun invoke() {
        activity.selecionarCategoria(activity.ultimaCategoria, true)
        activity.gridSeries.requestFocus()
        if (!activity.seriesListaPage.isEmpty()) activity.gridSeries.setSelection(0)
    }
}
