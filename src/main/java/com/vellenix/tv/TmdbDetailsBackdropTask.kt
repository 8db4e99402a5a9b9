/*
 * Takes the first TMDB TV search hit for the given name and fills the activity's overview text,
 * rating bar, audio label and backdrop from it. invoke blocks on the HTTP call, and every UI
 * change is posted to the activity's handler, including hiding the loading view. Each outcome,
 * whether failure, no results or success, ends by posting hideLoading.
 */
package com.vellenix.tv

import android.view.View
import com.bumptech.glide.Glide
import kotlin.math.roundToInt
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder

internal class TmdbDetailsBackdropTask(
    private val activity: SeriesDetailsActivity,
    private val originalName: String
) : () -> Unit {

    /**
     * Only the first search hit is used. Without one, or on an exception, loading is still hidden.
     */
    override fun invoke() {
        try {
            val encoded = URLEncoder.encode(
                activity.limparNomeSerie(originalName),
                "UTF-8"
            )
            val url = "https://api.themoviedb.org/3/search/tv?api_key=" +
                activity.TMDB_KEY + "&language=pt-BR&query=" + encoded

            val request = Request.Builder()
            request.url(url)
            val response = activity.http.newCall(request.build()).execute()
            if (!response.isSuccessful) {
                response.close()
                activity.handler.post { hideLoading(activity) }
                return
            }

            val json = JSONObject(response.body?.string().orEmpty())
            val results = json.optJSONArray("results")
            if (results == null || results.length() == 0) {
                activity.handler.post { hideLoading(activity) }
                return
            }

            val result = results.getJSONObject(0)
            val overview = result.optString("overview", "")
            val backdropPath = result.optString("backdrop_path", "")
            val voteAverage = result.optDouble("vote_average", 0.0)
            val originalLanguage = result.optString("original_language", "")

            activity.handler.post {
                try {
                    activity.txtSerieOverview.setText(
                        if (overview.length > 0) overview else ""
                    )

                    // 0-10 score to 0-5 stars in half steps
                    val tmdbRating = (voteAverage / 2.0 * 2.0).roundToInt() / 2.0
                    // The expression reduces to round(voteAverage) / 2. For example, a vote of 7.3
                    // rounds to 7 and gives 3.5 stars, while 7.6 rounds to 8 and gives 4.0.
                    activity.ratingBar.setRating(tmdbRating.toFloat())

                    // The eleven listed codes show as DUB. Any other code is shown uppercased, so
                    // a missing original_language leaves the label blank.
                    val audioLabel = when (originalLanguage.lowercase()) {
                        "en", "es", "fr", "de", "it", "pt", "ja", "ko", "ru", "tr", "hi" -> "DUB"
                        else -> originalLanguage.uppercase()
                    }
                    activity.txtAudio.setText(audioLabel)

                    // tmdbSerieBackdrop is assigned only when a backdrop path exists; otherwise it
                    // keeps its previous value.
                    if (backdropPath.length > 0) {
                        activity.tmdbSerieBackdrop = "https://image.tmdb.org/t/p/w780$backdropPath"
                        Glide.with(activity)
                            .load(activity.tmdbSerieBackdrop)
                            .apply(activity.backdropOptions)
                            .into(activity.imgBackdrop)
                    }
                } catch (e: Exception) {}
                // This sits outside the inner try, so the loading view is hidden even if one of
                // the UI updates above throws.
                TmdbDetailsBackdropTask.hideLoading(activity)
            }
        } catch (e: Exception) {
            activity.handler.post { hideLoading(activity) }
        }
    }

    companion object {
        @JvmStatic
        fun hideLoading(activity: SeriesDetailsActivity) {
            // GONE also removes the loading view from layout, not just from sight.
            activity.loadingMeta.setVisibility(View.GONE)
        }
    }
}
