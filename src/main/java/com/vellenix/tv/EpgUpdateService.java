package com.vellenix.tv;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.util.concurrent.TimeUnit;

public final class EpgUpdateService extends IntentService {
    public EpgUpdateService() {
        super("EpgUpdateService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        SharedPreferences prefs = getSharedPreferences("iptv", 0);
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

        String url = host + "/epg.php?username=" + user + "&password=" + pass;

        W1.s_2 builder = new W1.s_2();
        builder.a(10L, TimeUnit.SECONDS);
        builder.b(120L, TimeUnit.SECONDS);
        builder.f = true;
        W1.t_2 client = new W1.t_2(builder);

        File tmp = new File(getFilesDir(), "epg_tmp.xml");
        File out = new File(getFilesDir(), "epg.xml");

        boolean ok = false;
        try {
            L0.h_2 builder2 = new L0.h_2();
            builder2.g(url);
            builder2.c("User-Agent", "IPTV/AndroidTV");
            W1.y_2 response = client.a(builder2.a()).c();
            try {
                if (response.j()) {
                    W1.z_2 body = response.l;
                    if (body != null) {
                        j2.p_2 sink = com.bumptech.glide.e.a(com.bumptech.glide.e.B(tmp));
                        j2.w_2 source = body.k();
                        Q1.b_2.e(source, "source");
                        while (source.b(sink.g, 8192L) != -1L) {
                            sink.i();
                        }
                        sink.close();

                        if (tmp.length() < 5000L) {
                            tmp.delete();
                        } else {
                            if (out.exists()) {
                                out.delete();
                            }
                            tmp.renameTo(out);
                            ok = true;
                        }
                    }
                }
                e2.l_2.c(response, null);
            } catch (Throwable th) {
                try {
                    throw th;
                } catch (Throwable th2) {
                    e2.l_2.c(response, th);
                    throw th2;
                }
            }

            if (ok) {
                prefs.edit().putLong("epg_last_update", System.currentTimeMillis()).apply();
                startService(new Intent(this, EpgIndexService.class));
            }
        } catch (Exception e) {
            tmp.delete();
        }
    }
}
