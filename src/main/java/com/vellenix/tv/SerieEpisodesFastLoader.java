/*
 * Loads the episodes of one series from a JSON file under the app's files directory and returns
 * them sorted. The file is found by hashing the series name, parsed entry by entry into
 * EpisodeItem objects, and then ordered by season and episode through the two comparator classes.
 */
package com.vellenix.tv;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.json.JSONObject;

/**
 * Reads a series' cached episode list from app-private files; every failure returns an empty list
 * instead of throwing.
 */
public final class SerieEpisodesFastLoader {
    /**
     * Single shared instance created at class load, and the class keeps no other state.
     */
    public static final SerieEpisodesFastLoader INSTANCE;

    static {
        INSTANCE = new SerieEpisodesFastLoader();
    }

    private SerieEpisodesFastLoader() {
    }

    public final List<EpisodeItem> getEpisodes(Context context, String serieNorm) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(serieNorm, "serieNorm");
        try {
            File cacheDir = new File(context.getFilesDir(), "iptv_cache/series_eps");
            if (!cacheDir.exists()) {
                return CollectionsKt.emptyList();
            }
            // The file name is the decimal String.hashCode of serieNorm, which may be negative: a
            // name hashing to -42 reads -42.json. Two names with equal hashes share one file.
            File fileByNorm = new File(cacheDir, serieNorm.hashCode() + ".json");
            if (!fileByNorm.exists()) {
                return CollectionsKt.emptyList();
            }
            String fileContent = FilesKt.readText(fileByNorm, Charsets.UTF_8);
            JSONArray arr = new JSONArray(fileContent);
            ArrayList list = new ArrayList();
            int index = 0;
            int length = arr.length();
            while (index < length) {
                JSONObject episode = arr.getJSONObject(index);
                // A missing season or episode defaults to 0 and a missing url or logo to an empty
                // string, and the fifth EpisodeItem argument is always empty here. An element that
                // is not an object makes getJSONObject throw, and the catch then drops every
                // episode parsed so far.
                list.add(new EpisodeItem(episode.optInt("season", 0), episode.optInt("episode", 0), episode.optString("url", ""), episode.optString("logo", ""), ""));
                index++;
            }
            // Sort by season, then by episode number.
            Comparator bySeason = new SerieEpisodesFastLoader$getEpisodes$$inlined$compareBy$1();
            CollectionsKt.sortWith(list, new SerieEpisodesFastLoader$getEpisodes$$inlined$thenBy$1(bySeason));
            return list;
        } catch (Exception ignored) {
            return CollectionsKt.emptyList();
        }
    }
}
