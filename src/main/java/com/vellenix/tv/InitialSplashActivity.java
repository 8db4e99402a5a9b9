package com.vellenix.tv;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import kotlin.concurrent.ThreadsKt;
import okhttp3.OkHttpClient;

/**
 * Launcher screen. It shows the splash images, checks the saved session with the backend and then
 * opens home, the login screen with the saved account for an automatic login, or the plain login
 * screen.
 */
public final class InitialSplashActivity extends Activity {
    final Handler handler = new Handler(Looper.getMainLooper());
    final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();
    ImageView splashView;
    ImageView tvSplash;
    private boolean fluxoIniciado;
    private boolean saiu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_splash);
        splashView = findViewById(R.id.splashView);
        tvSplash = findViewById(R.id.tvSplash);
        preloadAssetsComVerificacao();
    }

    private void preloadAssetsComVerificacao() {
        ThreadsKt.thread(true, false, null, null, -1, new InitialSplashActivity$preloadAssetsComVerificacao$1(this, splashView, tvSplash));
    }

    // Runs the session check once, however many of the start paths reach it.
    final void iniciarFluxo() {
        if (fluxoIniciado || saiu) {
            return;
        }
        fluxoIniciado = true;
        ThreadsKt.thread(true, false, null, null, -1, new InitialSplashActivity$iniciarFluxo$1(this));
    }

    final void irLoginUI() {
        runOnUiThread(new SplashFlowRunnable(this, 5));
    }

    final void irLoginUIComAutoLogin(String user, String pass, String dns, String nome, String whatsapp, String vencimento, ArrayList<String> dnsList) {
        runOnUiThread(new LoginRunnable(this, user, pass, dns, nome, whatsapp, vencimento, dnsList));
    }

    // True the first time the screen is left; later navigations are ignored.
    final boolean marcarSaida() {
        if (saiu || isFinishing()) {
            return false;
        }
        saiu = true;
        return true;
    }

    static void warmStartHomeCacheFor(InitialSplashActivity activity) {
        SplashActivity.aquecerCachesHome(activity);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
