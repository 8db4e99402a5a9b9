package com.vellenix.tv;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up TMDB posters for series with no stored poster on a pool of three threads, saving
 * results in IPTVRepo.
 */
public final class TMDBPrefetchService {
    private final String TMDB_KEY = "YOUR_TMDB_API_KEY";
    private final ExecutorService executor;
    private final W1.t_2 http;
    private final Context ctx;
    private final IPTVRepo repo;

    public TMDBPrefetchService(Context context) {
        Q1.b_2.e(context, "ctx");
        this.ctx = context;
        this.repo = new IPTVRepo(this.ctx);
        this.executor = Executors.newFixedThreadPool(3);
        W1.s_2 okBuilder = new W1.s_2();
        TimeUnit sec = TimeUnit.SECONDS;
        okBuilder.a(3L, sec);
        okBuilder.b(4L, sec);
        okBuilder.f = true;
        this.http = new W1.t_2(okBuilder);
    }

    // Looks up the poster for one series name.
    public static void runPrefetch(TMDBPrefetchService service, String nome) {
        prefetch$lambda$1$lambda$0(service, nome);
    }

    /**
     * Strips bracketed text, episode and season markers and release tags, then collapses
     * whitespace, e.g. "Show (2019) S01E02 1080p" leaves "show " before the last call.
     */
    private final String normalize(String s) {
        String lowerS = s.toLowerCase(Locale.US);
        Q1.b_2.d(lowerS, "toLowerCase(...)");
        // Bracket removal runs first, so years or tags inside brackets are gone before the later
        // patterns run.
        Pattern pattern1 = Pattern.compile("\\(.*?\\)|\\[.*?\\]");
        Q1.b_2.d(pattern1, "compile(...)");
        lowerS = pattern1.matcher(lowerS).replaceAll("");
        Q1.b_2.d(lowerS, "replaceAll(...)");
        Pattern pattern2 = Pattern.compile("s\\d+e\\d+|s\\d+|e\\d+");
        Q1.b_2.d(pattern2, "compile(...)");
        lowerS = pattern2.matcher(lowerS).replaceAll("");
        Q1.b_2.d(lowerS, "replaceAll(...)");
        Pattern pattern3 = Pattern.compile("temporada\\s*\\d+|season\\s*\\d+");
        Q1.b_2.d(pattern3, "compile(...)");
        lowerS = pattern3.matcher(lowerS).replaceAll("");
        Q1.b_2.d(lowerS, "replaceAll(...)");
        Pattern pattern4 = Pattern.compile("1080p|720p|4k|hdr|x264|x265|bluray|web-dl");
        Q1.b_2.d(pattern4, "compile(...)");
        lowerS = pattern4.matcher(lowerS).replaceAll("");
        Q1.b_2.d(lowerS, "replaceAll(...)");
        Pattern quotePattern = Pattern.compile("\\s+");
        Q1.b_2.d(quotePattern, "compile(...)");
        lowerS = quotePattern.matcher(lowerS).replaceAll(" ");
        Q1.b_2.d(lowerS, "replaceAll(...)");
        return V1.g_2.f0(lowerS).toString();
    }

    /**
     * Runs on an executor thread; any failure saves nothing, so the series is queued again by a
     * later prefetch.
     */
    private final void buscar(String str) {
        try {
            // Only the search query uses the normalized name; the poster is stored under the raw
            // str that getSeriesPoster is called with.
            String query = URLEncoder.encode(normalize(str), "UTF-8");
            String url = "https://api.themoviedb.org/3/search/tv?api_key=" + TMDB_KEY + "&query=" + query;
            L0.h_2 request = new L0.h_2();
            request.g(url);
            W1.z_2 resp = this.http.a(request.a()).c().l;
            if (resp == null) {
                return;
            }
            JSONArray results = new JSONObject(resp.l()).optJSONArray("results");
            if (results == null) return;
            // Only the first search result counts; no results or an empty poster_path store
            // nothing.
            if (!(results.length() != 0)) return;
            String path = results.getJSONObject(0).optString("poster_path");
            if (path == null || path.length() == 0) {
                return;
            }
            // w342 is TMDB's 342-pixel-wide poster size.
            String finalUrl = "https://image.tmdb.org/t/p/w342" + path;
            this.repo.saveSeriesPoster(str, finalUrl);
        } catch (Exception ignored) {
        }
    }

    private static final void prefetch$lambda$1$lambda$0(TMDBPrefetchService this$0, String $nome) {
        Q1.b_2.e(this$0, "this$0");
        Q1.b_2.e($nome, "$nome");
        this$0.buscar($nome);
    }

    public final void prefetch(List<SeriesItem> series) {
        Q1.b_2.e(series, "series");
        Iterator iterator = E1.h_2.P(series, 30).iterator();
        while (iterator.hasNext()) {
            String nome = ((SeriesItem)iterator.next()).getNome();
            // The check runs before the async save, so a name repeated in one call queues more
            // than one lookup.
            if (this.repo.getSeriesPoster(nome).length() > 0) continue;
            this.executor.execute(new AdapterRunnable(this, 0, nome));
        }
    }
}
