package com.vellenix.tv;

import android.content.Context;
import android.content.SharedPreferences;

public final class ThemeManager {
    public static final ThemeManager INSTANCE;
    private static final String KEY = "home_theme";
    private static final String PREF = "thefull_theme";

    static {
        com.vellenix.tv.ThemeManager settings = new ThemeManager();
        INSTANCE = settings;
    }

    private ThemeManager() {
    }

    /**
     * Uses the "thefull_theme" file, separate from Settings' "iptv" file, and returns "classic"
     * when nothing was saved.
     */
    public final String getHomeTheme(Context context) {
        Q1.b_2.e(context, "ctx");
        SharedPreferences sharedPreference = context.getSharedPreferences(PREF, 0);
        String themeValue = sharedPreference.getString(KEY, "classic");
        return themeValue != null ? themeValue : "classic";
    }

    /**
     * Any string is stored as given; apply returns before the disk write completes.
     */
    public final void setHomeTheme(Context context, String theme) {
        Q1.b_2.e(context, "ctx");
        Q1.b_2.e(theme, "theme");
        SharedPreferences sharedPreference = context.getSharedPreferences(PREF, 0);
        sharedPreference.edit().putString(KEY, theme).apply();
    }
}
