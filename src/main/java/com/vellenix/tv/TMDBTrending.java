/*
 * Starts a background load of the trending movie list and hands the result to a callback.
 * loadTrendingMovies stores the server base in the shared BASE_URL field, then starts a new
 * non-daemon thread running TrendingMoviesLoader, which reads that field and the shared
 * OkHttpClient. The callback runs on that worker thread, not the main thread.
 */
package com.vellenix.tv;

import android.content.Context;

import java.util.List;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.OkHttpClient;

public final class TMDBTrending {
    public static final TMDBTrending INSTANCE;
    static String BASE_URL;
    static final OkHttpClient client;

    static {
        INSTANCE = new TMDBTrending();
        client = new OkHttpClient();
    }

    private TMDBTrending() {
    }

    public final void loadTrendingMovies(Context context, Function1<List<TMDBMovie>, Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "cb");
        // The backend base is read on each load from the "server_base" setting.
        BASE_URL = ApiSessionHelper.INSTANCE.getServerBase(context);
        ThreadsKt.thread(true, false, null, null, -1, new TrendingMoviesLoader(callback));
    }
}
