package com.vellenix.tv;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a series' cached episode list from app-private files; every failure returns E1.q_2.f
 * instead of throwing.
 */
public final class SerieEpisodesFastLoader {
    public static final SerieEpisodesFastLoader INSTANCE;

    static {
        SerieEpisodesFastLoader loader = new SerieEpisodesFastLoader();
        INSTANCE = loader;
    }

    private SerieEpisodesFastLoader() {
    }

    public final List<EpisodeItem> getEpisodes(Context context, String serieNorm) {
        Q1.b_2.e(context, "context");
        Q1.b_2.e(serieNorm, "serieNorm");
        try {
            File cacheDir = new File(context.getFilesDir(), "iptv_cache/series_eps");
            if (!cacheDir.exists()) {
                return E1.q_2.f;
            }
            // The file name is the String hash of serieNorm, e.g. "abc" gives 96354.json; names
            // that share a hash share a file.
            File fileByNorm = new File(cacheDir, serieNorm.hashCode() + ".json");
            if (!fileByNorm.exists()) {
                return E1.q_2.f;
            }
            String fileContent = O1.h_2.z(fileByNorm, V1.a_2.a);
            JSONArray arr = new JSONArray(fileContent);
            ArrayList list = new ArrayList();
            int index = 0;
            int length = arr.length();
            while (index < length) {
                JSONObject episode = arr.getJSONObject(index);
                // Missing fields default to season 0, episode 0 and empty url and logo, so a
                // sparse entry is kept and sorts first.
                list.add(new EpisodeItem(episode.optInt("season", 0), episode.optInt("episode", 0), episode.optString("url", ""), episode.optString("logo", ""), null, 16, null));
                index++;
            }
            // Sort by season, then by episode number.
            Comparator bySeason = new SerieEpisodesFastLoader$getEpisodes$$inlined$compareBy$1();
            E1.m_2.F(list, new SerieEpisodesFastLoader$getEpisodes$$inlined$thenBy$1(bySeason));
            return list;
        } catch (Exception ignored) {
            return E1.q_2.f;
        }
    }
}
