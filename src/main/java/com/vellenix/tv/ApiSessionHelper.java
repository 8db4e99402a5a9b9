package com.vellenix.tv;

import android.content.Context;
import android.content.SharedPreferences;

import http.HttpClient;
import http.HttpResponse;
import http.HttpResponse2;
import internal.Intrinsics;
import io.CloseUtils;
import lazy.LazyHolder;
import lazy.LazyValue;
import request.HttpRequestBuilder;
import text.StringExtensionsKt;
import text.StringUtils;

public final class ApiSessionHelper {

    public static final ApiSessionHelper INSTANCE = new ApiSessionHelper();

    private static final LazyHolder apiHttpDelegate = com.bumptech.glide.e.p(ApiSessionHelper$apiHttp$2.INSTANCE);

    private ApiSessionHelper() {
    }

    private final HttpClient getApiHttp() {
        return (HttpClient) ((LazyValue) apiHttpDelegate).getValue();
    }

    public final String apiGet(Context ctx, String url) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(url, "url");
        HttpRequestBuilder builder = new HttpRequestBuilder();
        builder.setUrl(getServerBase(ctx) + url);
        builder.get();
        builder.header("User-Agent", "IPTV/AndroidTV");
        builder.header("Accept", "application/json");
        HttpResponse resp = getApiHttp().newCall(builder.build()).execute();
        String string;
        try {
            HttpResponse2 b = resp.body;
            string = b != null ? b.string() : "";
        } catch (Throwable th) {
            // The response is closed here when reading the body throws, with the original error
            // rethrown. On success it is closed after the try.
            try {
                throw th;
            } finally {
                CloseUtils.closeQuietly(resp, th);
            }
        }
        CloseUtils.closeQuietly(resp, null);
        return string;
    }

    /**
     * Prefers bot_session_key over session_key, each trimmed. Returns "" when both are blank or
     * reading prefs throws.
     */
    public final String getSessionKey(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("iptv", 0);
            String str = prefs.getString("bot_session_key", "");
            if (str == null) {
                str = "";
            }
            String key = StringUtils.trim(str).toString();
            if (!StringExtensionsKt.isBlank(key)) {
                return key;
            }
            String str2 = prefs.getString("session_key", "");
            if (str2 == null) {
                str2 = "";
            }
            String key2 = StringUtils.trim(str2).toString();
            if (!StringExtensionsKt.isBlank(key2)) {
                return key2;
            }
            return "";
        } catch (Exception unused) {
            return "";
        }
    }

    public final String getServerBase(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("iptv", 0);
            String str = prefs.getString("server_base", BaseUrl.INSTANCE.getBASE());
            if (str == null) {
                str = BaseUrl.INSTANCE.getBASE();
            }
            Intrinsics.checkNotNull(str);
            return StringUtils.trimEnd(StringUtils.trim(str).toString(), '/');
        } catch (Exception unused) {
            return BaseUrl.INSTANCE.getBASE();
        }
    }

    /**
     * True only when host, user and pass are non-blank after trimming and getSessionKey is
     * non-blank. Any exception yields false.
     */
    public final boolean configSessionReady(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("iptv", 0);
            String str = prefs.getString("host", "");
            if (str == null) {
                str = "";
            }
            String host = StringUtils.trim(str).toString();
            String str2 = prefs.getString("user", "");
            if (str2 == null) {
                str2 = "";
            }
            String user = StringUtils.trim(str2).toString();
            String str3 = prefs.getString("pass", "");
            if (str3 == null) {
                str3 = "";
            }
            String pass = StringUtils.trim(str3).toString();
            if (!StringExtensionsKt.isBlank(host) && !StringExtensionsKt.isBlank(user) && !StringExtensionsKt.isBlank(pass) && !StringExtensionsKt.isBlank(getSessionKey(ctx))) {
                return true;
            }
            return false;
        } catch (Exception unused) {
            return false;
        }
    }
}
