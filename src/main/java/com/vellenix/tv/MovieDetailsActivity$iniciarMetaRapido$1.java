package com.vellenix.tv;

import org.json.JSONObject;

/**
 * UI steps of MovieDetailsActivity's fast meta load: the cached meta first, then the fetched one.
 */
public final class MovieDetailsActivity$iniciarMetaRapido$1 {

    private MovieDetailsActivity$iniciarMetaRapido$1() {
    }

    public static void applyCachedMeta(int token, MovieDetailsActivity activity, JSONObject meta) {
        MovieDetailsActivity.applyFetchedMeta(token, activity, meta);
    }

    public static void applyFetchedMeta(int token, MovieDetailsActivity activity, JSONObject meta) {
        if (token != activity.metaToken) return;
        // Kept for the next visit, which shows it before the lookup answers.
        activity.getSharedPreferences("movie_meta_cache", android.content.Context.MODE_PRIVATE).edit()
                .putString(activity.movieTitle, meta.toString()).apply();
        MovieDetailsActivity.applyFetchedMeta(token, activity, meta);
    }
}
