package com.vellenix.tv;

import android.content.Context;

/**
 * Step of HomeActivity's watch over a running list update: while the "iptv" prefs say a download
 * runs, it checks again a second later; once it stopped, the home rows are reloaded.
 */
final class HomeActivity$monitorarAtualizacaoFinal$r$1 {

    private HomeActivity$monitorarAtualizacaoFinal$r$1() {}

    static void runMonitorStep(HomeActivity activity) {
        if (activity.isFinishing()) return;
        boolean running = activity.getSharedPreferences("iptv", Context.MODE_PRIVATE).getBoolean("download_running", false);
        if (running) {
            activity.handler.postDelayed(new HomeActionRunnable2(activity, -1), 1000L);
        } else {
            HomeActivity.atualizarHomeCompleta2(activity);
        }
    }
}
