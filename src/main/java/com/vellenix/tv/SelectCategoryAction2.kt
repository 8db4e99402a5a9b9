/*
 * Selects category pos, focuses the series grid, and selects its first item only when the current
 * page is not empty.
 */
package com.vellenix.tv

internal class SelectCategoryAction2(private val activity: SeriesActivity, private val pos: Int) :
    () -> Unit {
    override fun invoke() {
        activity.selecionarCategoria(pos, true)
        activity.gridSeries.requestFocus()
        if (!activity.seriesListaPage.isEmpty()) activity.gridSeries.setSelection(0)
    }
}
