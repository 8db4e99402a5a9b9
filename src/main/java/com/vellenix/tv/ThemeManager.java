/*
 * Persists the home screen theme name as a string under home_theme in the private preferences file
 * thefull_theme. Reads fall back to classic when nothing is stored. setHomeTheme stores any string
 * without checking it, and apply() writes it to disk in the background. Unlike Settings, it opens
 * the file from the context passed in.
 */
package com.vellenix.tv;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class ThemeManager {
    public static final ThemeManager INSTANCE;
    private static final String KEY = "home_theme";
    private static final String PREF = "thefull_theme";

    static {
        INSTANCE = new ThemeManager();
    }

    private ThemeManager() {
    }

    public final String getHomeTheme(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        SharedPreferences sharedPreference = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String themeValue = sharedPreference.getString(KEY, "classic");
        return themeValue != null ? themeValue : "classic";
    }

    public final void setHomeTheme(Context context, String theme) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(theme, "theme");
        SharedPreferences sharedPreference = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        sharedPreference.edit().putString(KEY, theme).apply();
    }
}
