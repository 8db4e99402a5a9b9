/*
 * Runs on the thread that TMDBTrending starts and fetches the api/top10.php feed from the stored
 * server base, turning each entry of results into a TMDBMovie. invoke fulfils the Kotlin Function0
 * interface and delegates to invoke_2.
 */
package com.vellenix.tv;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On each path cb is called once, with the parsed movie list or with an empty list when the feed is
 * disabled or anything fails.
 */
final class TrendingMoviesLoader extends Lambda<Unit> implements Function0<Unit> {
    final Function1<List<TMDBMovie>, Unit> cb;

    public TrendingMoviesLoader(Function1<List<TMDBMovie>, Unit> callback) {
        super(0);
        this.cb = callback;
    }

    @Override
    public Unit invoke() {
        this.invoke_2();
        return Unit.INSTANCE;
    }

    public final void invoke_2() {
        List<TMDBMovie> fallback = CollectionsKt.emptyList();
        try {
            Request.Builder request = new Request.Builder();
            // BASE_URL is read when the thread runs, so the request uses whatever value the latest
            // loadTrendingMovies call stored.
            request.url(TMDBTrending.BASE_URL + "/api/top10.php");
            ResponseBody resp = TMDBTrending.client.newCall(request.build()).execute().body();
            // A missing body becomes an empty string, which new JSONObject rejects, so that case
            // ends in the catch with the empty list.
            String resultados = resp != null ? resp.string() : "";
            JSONObject jsonobj = new JSONObject(resultados);
            // A missing enabled key counts as 1, so only an explicit 0 turns the feed off:
            // {"enabled":0} gives an empty list.
            if (jsonobj.optInt("enabled", 1) == 0) {
                this.cb.invoke(fallback);
                return;
            }
            // getJSONArray throws when results is absent, so an enabled feed without it also
            // reaches the catch.
            JSONArray array = jsonobj.getJSONArray("results");
            ArrayList listaTmdb = new ArrayList();
            int length = array.length();
            for (int i = 0; i < length; ++i) {
                JSONObject obj = array.getJSONObject(i);
                // Missing fields become empty strings, so an entry with only a title still adds a
                // movie with a blank logo and url.
                String title = obj.optString("title");
                Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
                String logo = obj.optString("logo");
                Intrinsics.checkNotNullExpressionValue(logo, "optString(...)");
                String url = obj.optString("url");
                Intrinsics.checkNotNullExpressionValue(url, "optString(...)");
                listaTmdb.add(new TMDBMovie(title, logo, url));
            }
            this.cb.invoke(listaTmdb);
        } catch (Exception e) {
            this.cb.invoke(fallback);
        }
    }
}
