/*
 * Holds two theme strings, one marked local and one marked as coming from the API, each with a
 * timestamp, in static volatile fields shared by every use of INSTANCE. It only stores and returns
 * values; this class applies no expiry or freshness check.
 */
package com.vellenix.tv;

public final class HomeWarmCache {

    // -------------------- TEMA LOCAL --------------------
    private static volatile String theme;
    private static volatile long themeAt;

    // -------------------- API --------------------
    private static volatile String themeApi;
    private static volatile long themeApiAt;

    public static final HomeWarmCache INSTANCE = new HomeWarmCache();

    private HomeWarmCache() {}

    // -------------------- LIMPAR --------------------
    public final void clear() {
        theme = null;
        themeAt = 0L;
        themeApi = null;
        themeApiAt = 0L;
    }

    // -------------------- GETTERS TEMA --------------------
    public final String getTheme() { return theme; }
    public final String getThemeApi() { return themeApi; }
    public final long getThemeApiAt() { return themeApiAt; }
    public final long getThemeAt() { return themeAt; }

    // -------------------- SETTERS TEMA --------------------
    public final void setTheme(String value) { theme = value; }
    public final void setThemeApi(String value) { themeApi = value; }
    /**
     * Times are stored as given; nothing here checks them against the values or the clock.
     */
    public final void setThemeApiAt(long value) { themeApiAt = value; }
    public final void setThemeAt(long value) { themeAt = value; }
}
