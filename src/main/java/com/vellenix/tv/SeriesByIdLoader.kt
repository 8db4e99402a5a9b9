/*
 * Looks up a series by id in the repository and opens SeriesDetailsActivity for it, finishing the
 * current activity. The lookup runs on the calling thread. Either the navigation or an error toast
 * is then posted to the main handler.
 */
package com.vellenix.tv

import android.content.Intent

internal class SeriesByIdLoader(
    private val activity: PlayerActivityTv,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        try {
            val item = activity.repo.getSeriesById(id)
            activity.handler.post { SeriesByIdLoader.openSeriesDetails(activity, item, id) }
        } catch (_: Exception) {
            activity.handler.post { SeriesByIdLoader.showOpenSeriesError(activity) }
        }
    }

    companion object {
        fun openSeriesDetails(activity: PlayerActivityTv, item: SeriesItem?, id: String) {
            val i = Intent(activity, SeriesDetailsActivity::class.java)
            i.action = "com.vellenix.tv.OPEN_VOD"

            // A null lookup result still opens the details screen, passing only the raw id as
            // tmdb_id.
            if (item != null) {
                i.putExtra("tmdb_id", item.seriesId)
                i.putExtra("serie", item.nome)
                i.putExtra("poster", item.logo)
                i.putExtra("category", item.category)
            } else {
                i.putExtra("tmdb_id", id)
            }

            i.putExtra("tipo", "series")
            activity.startActivity(i)
            activity.finish()
        }

        fun showOpenSeriesError(activity: PlayerActivityTv) {
            activity.toast("Erro ao abrir série")
        }
    }
}
