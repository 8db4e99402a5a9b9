package com.vellenix.tv;

import android.widget.ImageView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Worker that checks the splash images on the backend. When both answer, they are shown and the
 * flow starts after the splash has been on screen for a moment; otherwise the bundled images stay
 * and the flow starts at once.
 */
final class InitialSplashActivity$preloadAssetsComVerificacao$1 extends Lambda implements Function0 {
    private static final long SPLASH_MIN_MS = 1500L;

    final InitialSplashActivity activity;
    final ImageView splashView;
    final ImageView tvSplash;

    InitialSplashActivity$preloadAssetsComVerificacao$1(InitialSplashActivity activity, ImageView splashView, ImageView tvSplash) {
        super(0);
        this.activity = activity;
        this.splashView = splashView;
        this.tvSplash = tvSplash;
    }

    static void loadAssetsIntoViews(InitialSplashActivity activity, String logoUrl, ImageView splashView, String splashUrl, ImageView tvSplash) {
        ImageLoader.INSTANCE.load(splashView, splashUrl);
        ImageLoader.INSTANCE.load(tvSplash, logoUrl);
    }

    static void startFlowAfterPreload(InitialSplashActivity activity) {
        activity.handler.postDelayed(new SplashFlowRunnable(activity, 8), SPLASH_MIN_MS);
    }

    static void startFlowNow(InitialSplashActivity activity) {
        activity.iniciarFluxo();
    }

    static void scheduleFlowStart(InitialSplashActivity activity) {
        activity.iniciarFluxo();
    }

    @Override
    public Object invoke() {
        invokeUnit();
        return Unit.INSTANCE;
    }

    public final void invokeUnit() {
        String base = ApiSessionHelper.INSTANCE.getServerBase(activity).replace("build", "wave");
        String splashUrl = base + "/api/img/fundo_login.jpg";
        String logoUrl = base + "/api/img/logo.png";
        if (verificar(splashUrl) && verificar(logoUrl)) {
            activity.runOnUiThread(new MultiTaskRunnable2(activity, logoUrl, splashView, splashUrl, tvSplash));
            activity.runOnUiThread(new SplashFlowRunnable(activity, 6));
        } else {
            activity.runOnUiThread(new SplashFlowRunnable(activity, 7));
        }
    }

    // An image counts as available when the server answers 2xx with a non-empty body.
    private boolean verificar(String url) {
        try (Response response = activity.http.newCall(new Request.Builder().url(url).get().build()).execute()) {
            ResponseBody body = response.body();
            return response.isSuccessful() && body != null && body.bytes().length > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
