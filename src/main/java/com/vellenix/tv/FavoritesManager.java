/*
 * Keeps favorites as a JSON array of strings under the key "movie" in the private "favorites"
 * preferences file. getAll parses the array into a list, isFavorite tests exact membership, and
 * toggle reads the list, flips one entry and writes the whole array back.
 */
package com.vellenix.tv;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import kotlin.collections.CollectionsKt;

public final class FavoritesManager {
    private static final String KEY = "movie";
    public static final FavoritesManager INSTANCE = new FavoritesManager();
    private static final String PREF = "favorites";

    private FavoritesManager() {
    }

    public final List<String> getAll(Context context) throws JSONException {
        String str2 = "[]";
        String str = context.getSharedPreferences("favorites", Context.MODE_PRIVATE).getString("movie", str2);
        // A missing key falls back to "[]", so a fresh install gives an empty list; stored text
        // that is not a JSON array throws JSONException to the caller.
        JSONArray jSONArray = new JSONArray(str != null ? str : str2);
        int length = jSONArray.length();
        ArrayList<String> arrayList = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            arrayList.add(jSONArray.getString(i));
        }
        return arrayList;
    }

    public final boolean isFavorite(Context context, String str) throws JSONException {
        return getAll(context).contains(str);
    }

    public final void toggle(Context context, String str) throws JSONException {
        List arrayList = CollectionsKt.toMutableList(getAll(context));
        // Example: with ["A","B"] stored, toggling "A" saves ["B"] and toggling "C" saves
        // ["B","C"]; remove drops only the first match.
        if (arrayList.contains(str)) {
            arrayList.remove(str);
        } else {
            arrayList.add(str);
        }
        JSONArray jSONArray = new JSONArray();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            jSONArray.put((String) it.next());
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences("favorites", Context.MODE_PRIVATE).edit().putString("movie", jSONArray.toString()).apply();
    }
}
