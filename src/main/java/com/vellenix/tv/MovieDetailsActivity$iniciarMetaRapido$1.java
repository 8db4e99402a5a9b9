package com.vellenix.tv;

import org.json.JSONObject;

/**
 * UI steps of MovieDetailsActivity's fast meta load: the cached meta first, then the fetched one.
 */
public final class MovieDetailsActivity$iniciarMetaRapido$1 {

    private MovieDetailsActivity$iniciarMetaRapido$1() {
    }

    public static void applyCachedMeta(int token, MovieDetailsActivity activity, JSONObject meta) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void applyFetchedMeta(int token, MovieDetailsActivity activity, JSONObject meta) {
        throw new UnsupportedOperationException("TODO");
    }
}
