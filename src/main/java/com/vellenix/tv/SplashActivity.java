package com.vellenix.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.text.StringsKt;

/**
 * Loader shown after a login. It follows the catalogue download through the progress the cache
 * services write to the "iptv" preferences, warms the home caches once the catalogue is ready and
 * opens home; without a session, or when the download ends without a catalogue, it goes back to
 * the login screen.
 */
public final class SplashActivity extends Activity {
    private static final long POLL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable verificar = this::verificarDownload;
    private TextView txtStatus;
    private ProgressBar progress;
    private boolean aquecendo;
    private boolean saiu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        txtStatus = findViewById(R.id.txtSplashStatus);
        progress = findViewById(R.id.progressSplash);
        progress.setMax(100);
        txtStatus.setText("Carregando conteúdo...");
        handler.post(verificar);
    }

    private void verificarDownload() {
        if (saiu || aquecendo) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("iptv", MODE_PRIVATE);
        if (StringsKt.isBlank(texto(prefs, "host")) || StringsKt.isBlank(texto(prefs, "user")) || StringsKt.isBlank(texto(prefs, "pass"))) {
            handler.post(new SplashRunnable(this, 0));
            return;
        }
        boolean pronto = prefs.getBoolean("cache_pronto", false);
        boolean rodando = prefs.getBoolean("download_running", false);
        String fase = texto(prefs, "download_phase");
        int percent = Math.max(0, Math.min(100, prefs.getInt("download_percent", 0)));

        if (pronto) {
            aquecendo = true;
            progress.setProgress(100);
            txtStatus.setText("Preparando a tela inicial...");
            new Thread(new SplashRunnable(this, 1)).start();
            return;
        }
        // "done" without a ready catalogue is how the cache and index services end a failed run.
        if (!rodando && "done".equals(fase)) {
            String erro = texto(prefs, "download_error");
            Toast.makeText(this, erro.isEmpty() ? "Falha ao carregar a lista" : "Falha ao carregar a lista (" + erro + ")", Toast.LENGTH_LONG).show();
            handler.post(new SplashRunnable(this, 0));
            return;
        }
        progress.setProgress(percent);
        txtStatus.setText("Carregando conteúdo... " + percent + "%");
        handler.postDelayed(verificar, POLL_MS);
    }

    private static String texto(SharedPreferences prefs, String key) {
        String v = prefs.getString(key, "");
        return v == null ? "" : v.trim();
    }

    // Fills the process-wide home caches before home opens: stale rows are dropped and the theme
    // chosen in settings ("home_cache" preferences) is kept ready.
    static void aquecerCachesHome(Context ctx) {
        HomeMemoryCache.INSTANCE.clearExpired();
        SharedPreferences home = ctx.getSharedPreferences("home_cache", Context.MODE_PRIVATE);
        String modo = home.getString("theme_mode", "auto");
        if ("manual".equals(modo)) {
            String tema = home.getString("theme_manual", "premium_2");
            HomeWarmCache.INSTANCE.setTheme(tema != null ? tema : "premium_2");
            HomeWarmCache.INSTANCE.setThemeAt(System.currentTimeMillis());
        }
    }

    static void runPreAquecerHome(SplashActivity activity) {
        aquecerCachesHome(activity);
        activity.runOnUiThread(new SplashRunnable(activity, 2));
    }

    static void runIrHome(SplashActivity activity) {
        if (activity.saiu || activity.isFinishing()) {
            return;
        }
        activity.saiu = true;
        activity.startActivity(new Intent(activity, HomeActivity.class));
        activity.finish();
    }

    static void runIrLogin(SplashActivity activity) {
        if (activity.saiu || activity.isFinishing()) {
            return;
        }
        activity.saiu = true;
        activity.startActivity(new Intent(activity, LoginActivity.class));
        activity.finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
