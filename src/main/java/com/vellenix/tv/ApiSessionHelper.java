/*
 * Sends GET requests to the configured server and reads login state from the "iptv"
 * SharedPreferences file. apiGet joins getServerBase with the given path. getSessionKey prefers
 * "bot_session_key" over "session_key", and configSessionReady builds on it by also requiring
 * host, user and pass. The preference readers catch every exception and return a fallback instead
 * of throwing, while apiGet lets the call's IOException reach the caller. All requests share one
 * lazily built client.
 */
package com.vellenix.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ApiSessionHelper {

    public static final ApiSessionHelper INSTANCE = new ApiSessionHelper();

    /**
     * The client is built on the first getApiHttp call, not when the class loads, so reading
     * preferences alone never creates it.
     */
    private static final Lazy<OkHttpClient> apiHttpDelegate = LazyKt.lazy(ApiSessionHelper$apiHttp$2.INSTANCE);

    private ApiSessionHelper() {
    }

    private final OkHttpClient getApiHttp() {
        return apiHttpDelegate.getValue();
    }

    public final String apiGet(Context ctx, String url) throws IOException {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(url, "url");
        Request.Builder builder = new Request.Builder();
        builder.url(getServerBase(ctx) + url);
        builder.get();
        builder.header("User-Agent", "IPTV/AndroidTV");
        builder.header("Accept", "application/json");
        // execute blocks until the response headers arrive, so callers must run this off Android's
        // main thread.
        Response resp = getApiHttp().newCall(builder.build()).execute();
        String string;
        // try-with-resources closes the response, also when reading the body throws (the original
        // error is rethrown).
        try (resp) {
            ResponseBody b = resp.body();
            // A response without a body gives "". Error statuses are not checked, so a 404 page's
            // text is returned like any other body.
            string = b != null ? b.string() : "";
        }
        return string;
    }

    public final String getSessionKey(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("iptv", Context.MODE_PRIVATE);
            String str = prefs.getString("bot_session_key", "");
            if (str == null) {
                str = "";
            }
            // Values are trimmed, so a key made only of spaces counts as absent and the lookup
            // falls through to "session_key".
            String key = StringsKt.trim(str).toString();
            if (!StringsKt.isBlank(key)) {
                return key;
            }
            String str2 = prefs.getString("session_key", "");
            if (str2 == null) {
                str2 = "";
            }
            String key2 = StringsKt.trim(str2).toString();
            if (!StringsKt.isBlank(key2)) {
                return key2;
            }
            return "";
        } catch (Exception unused) {
            // Any failure gives "", including a ClassCastException when the stored value is not a
            // String.
            return "";
        }
    }

    public final String getServerBase(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("iptv", Context.MODE_PRIVATE);
            String str = prefs.getString("server_base", BaseUrl.INSTANCE.getBASE());
            if (str == null) {
                str = BaseUrl.INSTANCE.getBASE();
            }
            Intrinsics.checkNotNull(str);
            return StringsKt.trimEnd(StringsKt.trim(str).toString(), '/');
        } catch (Exception unused) {
            // This fallback is returned without trimming, unlike a stored value.
            return BaseUrl.INSTANCE.getBASE();
        }
    }

    public final boolean configSessionReady(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("iptv", Context.MODE_PRIVATE);
            String str = prefs.getString("host", "");
            if (str == null) {
                str = "";
            }
            String host = StringsKt.trim(str).toString();
            String str2 = prefs.getString("user", "");
            if (str2 == null) {
                str2 = "";
            }
            String user = StringsKt.trim(str2).toString();
            String str3 = prefs.getString("pass", "");
            if (str3 == null) {
                str3 = "";
            }
            String pass = StringsKt.trim(str3).toString();
            // Blank fields fail the check. The credentials are not checked against the server
            // here.
            if (!StringsKt.isBlank(host) && !StringsKt.isBlank(user) && !StringsKt.isBlank(pass) && !StringsKt.isBlank(getSessionKey(ctx))) {
                return true;
            }
            return false;
        } catch (Exception unused) {
            return false;
        }
    }
}
