/*
 * Fetches poster URLs for series from the TMDB TV search and stores them through IPTVRepo.
 * prefetch looks at the first 30 series, skips any with a stored poster, and queues an
 * AdapterRunnable for each remaining name on a three-thread pool. runPrefetch is the entry that
 * runs buscar for one name, which searches with the normalized name and saves the full image URL
 * of the first result's poster. Errors are swallowed, so a failed lookup leaves the poster unset
 * and a later prefetch queues it again.
 */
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

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TMDBPrefetchService {
    private final String TMDB_KEY = "YOUR_TMDB_API_KEY";
    private final ExecutorService executor;
    private final OkHttpClient http;
    private final Context ctx;
    private final IPTVRepo repo;

    public TMDBPrefetchService(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        this.ctx = context;
        this.repo = new IPTVRepo(this.ctx);
        // At most three lookups run at once, and further names wait in the pool's unbounded queue.
        this.executor = Executors.newFixedThreadPool(3);
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        // A stalled connect or read throws within a few seconds, and the catch in buscar then ends
        // that lookup.
        okBuilder.connectTimeout(3L, TimeUnit.SECONDS);
        okBuilder.readTimeout(4L, TimeUnit.SECONDS);
        okBuilder.retryOnConnectionFailure(true);
        this.http = okBuilder.build();
    }

    // Looks up the poster for one series name.
    public static void runPrefetch(TMDBPrefetchService service, String nome) {
        prefetch$lambda$1$lambda$0(service, nome);
    }

    /**
     * Cleans a title for searching. It lowercases the text, strips bracketed or parenthesized
     * parts, season and episode markers, season words and quality tags, then collapses whitespace
     * and trims. For example "Dark (Remake) S01E02 1080p" becomes "dark". Matches are removed
     * anywhere in the string, including inside words.
     */
    private final String normalize(String s) {
        String lowerS = s.toLowerCase(Locale.US);
        Intrinsics.checkNotNullExpressionValue(lowerS, "toLowerCase(...)");
        Pattern pattern1 = Pattern.compile("\\(.*?\\)|\\[.*?\\]");
        Intrinsics.checkNotNullExpressionValue(pattern1, "compile(...)");
        lowerS = pattern1.matcher(lowerS).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(lowerS, "replaceAll(...)");
        Pattern pattern2 = Pattern.compile("s\\d+e\\d+|s\\d+|e\\d+");
        Intrinsics.checkNotNullExpressionValue(pattern2, "compile(...)");
        lowerS = pattern2.matcher(lowerS).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(lowerS, "replaceAll(...)");
        Pattern pattern3 = Pattern.compile("temporada\\s*\\d+|season\\s*\\d+");
        Intrinsics.checkNotNullExpressionValue(pattern3, "compile(...)");
        lowerS = pattern3.matcher(lowerS).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(lowerS, "replaceAll(...)");
        Pattern pattern4 = Pattern.compile("1080p|720p|4k|hdr|x264|x265|bluray|web-dl");
        Intrinsics.checkNotNullExpressionValue(pattern4, "compile(...)");
        lowerS = pattern4.matcher(lowerS).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(lowerS, "replaceAll(...)");
        Pattern spacePattern = Pattern.compile("\\s+");
        Intrinsics.checkNotNullExpressionValue(spacePattern, "compile(...)");
        lowerS = spacePattern.matcher(lowerS).replaceAll(" ");
        Intrinsics.checkNotNullExpressionValue(lowerS, "replaceAll(...)");
        return StringsKt.trim(lowerS).toString();
    }

    /**
     * Runs one blocking search request on the calling thread and saves a poster only when one is
     * found. Any exception, such as a timeout or a non-JSON body, ends the method with nothing
     * saved.
     */
    private final void buscar(String nome) {
        try {
            // Only the search query uses the normalized name; the poster is stored under the raw
            // name that getSeriesPoster is called with.
            String query = URLEncoder.encode(normalize(nome), "UTF-8");
            String url = "https://api.themoviedb.org/3/search/tv?api_key=" + TMDB_KEY + "&query=" + query;
            Request.Builder request = new Request.Builder();
            request.url(url);
            // execute() blocks until the reply arrives, and the status code is not checked: an
            // error reply simply lacks results and stops at the null check below. string() reads
            // the whole body and closes it.
            ResponseBody resp = this.http.newCall(request.build()).execute().body();
            if (resp == null) {
                return;
            }
            JSONArray results = new JSONObject(resp.string()).optJSONArray("results");
            if (results == null) return;
            // Only the first search result counts; no results or an empty or null poster_path
            // store nothing.
            if (results.length() == 0) return;
            // The isNull check catches a JSON null, which optString would turn into the text
            // "null". A path such as "/abc.jpg" is appended after the w342 size segment.
            String path = results.getJSONObject(0).isNull("poster_path") ? null : results.getJSONObject(0).optString("poster_path");
            if (path == null || path.length() == 0) {
                return;
            }
            String finalUrl = "https://image.tmdb.org/t/p/w342" + path;
            this.repo.saveSeriesPoster(nome, finalUrl);
        } catch (Exception ignored) {
        }
    }

    private static final void prefetch$lambda$1$lambda$0(TMDBPrefetchService this$0, String $nome) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter($nome, "$nome");
        this$0.buscar($nome);
    }

    /**
     * Returns as soon as tasks are queued. The poster check runs on the calling thread, so a name
     * that is queued but not yet saved is queued again if prefetch is called twice.
     */
    public final void prefetch(List<SeriesItem> series) {
        Intrinsics.checkNotNullParameter(series, "series");
        Iterator iterator = CollectionsKt.take(series, 30).iterator();
        while (iterator.hasNext()) {
            String nome = ((SeriesItem)iterator.next()).getNome();
            if (this.repo.getSeriesPoster(nome).length() > 0) continue;
            this.executor.execute(new AdapterRunnable(this, 0, nome));
        }
    }
}
