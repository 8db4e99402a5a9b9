/*
 * Keeps the session token and premium flag in the private SharedPreferences file named iptv,
 * reached through the single INSTANCE. Every accessor goes through prefs(), which opens the file
 * from the application context rather than the context passed in. Writes use apply(), so they
 * return before the value reaches disk, though later reads in the same process see it at once.
 */
package com.vellenix.tv;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class Settings {
    public static final Settings INSTANCE;

    static {
        INSTANCE = new Settings();
    }

    private Settings() {
    }

    public final SharedPreferences prefs(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Context appContext = context.getApplicationContext();
        return appContext.getSharedPreferences("iptv", Context.MODE_PRIVATE);
    }

    public final String getToken(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        String token = prefs(context).getString("token", "");
        return token != null ? token : "";
    }

    public final boolean isPremium(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return prefs(context).getBoolean("premium", false);
    }

    public final void setPremium(Context context, boolean premium) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        prefs(context).edit().putBoolean("premium", premium).apply();
    }

    public final void setToken(Context context, String token) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(token, "token");
        prefs(context).edit().putString("token", token).apply();
    }
}
