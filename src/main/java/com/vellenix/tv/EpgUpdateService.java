/*
 * Downloads the XMLTV guide for the saved account and hands it to EpgIndexService. It reads host,
 * user and pass from the "iptv" preferences, fetches epg.php with them as query parameters, and
 * streams the body to epg_tmp.xml. epg.xml is replaced only when the download reaches 5000 bytes.
 * On success it stores the time in epg_last_update and starts the indexer; any missing credential
 * returns before a request is made.
 */
package com.vellenix.tv;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public final class EpgUpdateService extends IntentService {
    public EpgUpdateService() {
        super("EpgUpdateService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        SharedPreferences prefs = getSharedPreferences("iptv", MODE_PRIVATE);
        String host = prefs.getString("host", null);
        if (host == null) {
            return;
        }
        String user = prefs.getString("user", null);
        if (user == null) {
            return;
        }
        String pass = prefs.getString("pass", null);
        if (pass == null) {
            return;
        }

        // User and password are percent-encoded, but host is prepended unchanged, so it must
        // already carry the scheme.
        String url = host + "/epg.php?username=" + Uri.encode(user) + "&password=" + Uri.encode(pass);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        builder.readTimeout(120L, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);
        OkHttpClient client = builder.build();

        File tmp = new File(getFilesDir(), "epg_tmp.xml");
        File out = new File(getFilesDir(), "epg.xml");

        boolean ok = false;
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.header("User-Agent", "IPTV/AndroidTV");
            try (Response response = client.newCall(requestBuilder.build()).execute()) {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        try (BufferedSink sink = Okio.buffer(Okio.sink(tmp))) {
                            BufferedSource source = body.source();
                            Intrinsics.checkNotNullParameter(source, "source");
                            // Copies up to 8192 bytes per pass and emits complete segments each
                            // time, so the whole guide is never held in memory. Closing the sink
                            // writes out the remainder.
                            while (source.read(sink.getBuffer(), 8192L) != -1L) {
                                sink.emitCompleteSegments();
                            }
                        }

                        // A body under 5000 bytes is discarded and the previous epg.xml kept;
                        // EpgIndexService applies the same limit.
                        if (tmp.length() < 5000L) {
                            tmp.delete();
                        } else {
                            if (out.exists()) {
                                out.delete();
                            }
                            // epg.xml is deleted first so the rename lands on a free name.
                            tmp.renameTo(out);
                            ok = true;
                        }
                    }
                }
            }

            if (ok) {
                prefs.edit().putLong("epg_last_update", System.currentTimeMillis()).apply();
                startService(new Intent(this, EpgIndexService.class));
            }
        } catch (Exception e) {
            // A failed request or write removes the partial temp file, leaving epg.xml and
            // epg_last_update as they were.
            tmp.delete();
        }
    }
}
