package com.vellenix.tv;

import D1.f_2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On each path cb is called once, with the parsed movie list or with E1.q_2.f when the feed is
 * disabled or anything fails.
 */
final class TrendingMoviesLoader extends Q1.c_2 implements P1.a_2 {
    final P1.b_2 cb;

    public TrendingMoviesLoader(P1.b_2 callback) {
        super(0);
        this.cb = callback;
    }

    @Override
    public Object invoke() {
        this.invoke_2();
        return f_2.c;
    }

    public final void invoke_2() {
        E1.q_2 fallback = E1.q_2.f;
        try {
            L0.h_2 request = new L0.h_2();
            request.g(TMDBTrending.BASE_URL + "/api/top10.php");
            W1.z_2 resp = TMDBTrending.client.a(request.a()).c().l;
            // A missing body becomes "", which new JSONObject rejects, so that case ends in the
            // fallback.
            String resultados = resp != null ? resp.l() : "";
            JSONObject jsonobj = new JSONObject(resultados);
            // A missing "enabled" counts as on; only an explicit 0 switches the list off.
            if (jsonobj.optInt("enabled", 1) == 0) {
                this.cb.invoke(fallback);
                return;
            }
            // "results" is required; if it is absent, getJSONArray throws and the fallback is
            // delivered.
            JSONArray array = jsonobj.getJSONArray("results");
            ArrayList listaTmdb = new ArrayList();
            int length = array.length();
            for (int i = 0; i < length; ++i) {
                JSONObject obj = array.getJSONObject(i);
                // Missing title, logo or url become empty strings; the entry is still added.
                String title = obj.optString("title");
                Q1.b_2.d(title, "optString(...)");
                String logo = obj.optString("logo");
                Q1.b_2.d(logo, "optString(...)");
                String matrix = obj.optString("url");
                Q1.b_2.d(matrix, "optString(...)");
                listaTmdb.add(new TMDBMovie(title, logo, matrix));
            }
            this.cb.invoke(listaTmdb);
        } catch (Exception e) {
            this.cb.invoke(fallback);
        }
    }
}
