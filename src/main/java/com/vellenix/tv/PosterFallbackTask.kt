/*
 * Searches TMDB's TV endpoint for the activity's series name and loads the first hit's poster into
 * the poster image. invoke blocks on the HTTP call, and the Glide load is posted through the
 * activity's handler. Any failure ends the task silently and leaves the poster untouched.
 */
package com.vellenix.tv

import com.bumptech.glide.Glide
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder

internal class PosterFallbackTask(
    private val activity: SeriesDetailsActivity
) : () -> Unit {

    override fun invoke() {
        try {
            val encoded = URLEncoder.encode(
                activity.limparNomeSerie(activity.serieName),
                "UTF-8"
            )
            val url = "https://api.themoviedb.org/3/search/tv?api_key=" +
                activity.TMDB_KEY + "&language=pt-BR&query=" + encoded

            val request = Request.Builder()
            request.url(url)
            val response = activity.http.newCall(request.build()).execute()
            if (!response.isSuccessful) {
                response.close()
                return
            }

            // A missing body becomes an empty string. JSONObject rejects an empty string, so the
            // catch ends the task without loading anything.
            val json = JSONObject(response.body?.string().orEmpty())
            val results = json.optJSONArray("results") ?: return
            if (results.length() == 0) return

            val posterPath = results.getJSONObject(0).optString("poster_path")
            activity.handler.post { showPoster(activity, posterPath) }
        } catch (e: Exception) {}
    }

    companion object {
        @JvmStatic
        fun showPoster(activity: SeriesDetailsActivity, posterPath: String) {
            // optString returns an empty path when poster_path is absent, so that case skips
            // loading entirely.
            if (posterPath.length <= 0) return
            try {
                Glide.with(activity)
                    .load("https://image.tmdb.org/t/p/w500$posterPath")
                    .apply(activity.posterOptions)
                    .into(activity.imgSeriePoster)
            } catch (e: Exception) {}
        }
    }
}
