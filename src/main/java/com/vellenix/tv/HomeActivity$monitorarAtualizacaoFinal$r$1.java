package com.vellenix.tv;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Step of HomeActivity's watch over a running list update: while the "iptv" prefs say a download
 * runs, it checks again a second later; once it stopped, a daily update is marked done (ready
 * catalogue) or failed, and the home rows are reloaded.
 */
final class HomeActivity$monitorarAtualizacaoFinal$r$1 {

    private HomeActivity$monitorarAtualizacaoFinal$r$1() {}

    static void runMonitorStep(HomeActivity activity) {
        if (activity.isFinishing()) return;
        SharedPreferences prefs = activity.getSharedPreferences("iptv", Context.MODE_PRIVATE);
        if (prefs.getBoolean("download_running", false)) {
            activity.handler.postDelayed(new HomeStepRunnable(activity, -1), 1000L);
            return;
        }
        activity.monitorandoAtualizacao = false;
        if (HomeAutoUpdateManager.INSTANCE.isRunning(activity)) {
            if (prefs.getBoolean("cache_pronto", false)) {
                HomeAutoUpdateManager.INSTANCE.markSuccess(activity);
            } else {
                HomeAutoUpdateManager.INSTANCE.markFailed(activity);
            }
        }
        HomeActivity.atualizarHomeCompleta(activity);
    }
}
