/*
 * Polls the shared "iptv" preferences on the main-thread handler every 600 ms and briefly shows
 * the sync check mark whenever a download has just completed. It runs first when HeaderNav.setup
 * posts it, then re-posts itself after every pass, including a pass that throws.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

public final class HeaderSyncPoller implements Runnable {

    // -------------------- VARIÁVEIS --------------------
    final Activity activity;
    /**
     * May be null when the layout has no check mark; run then only clears the completion flag.
     */
    final ImageView syncIcon;
    final Handler uiHandler;

    // -------------------- CONSTRUTOR --------------------
    public HeaderSyncPoller(Activity activity, ImageView syncIcon, Handler uiHandler) {
        this.activity = activity;
        this.syncIcon = syncIcon;
        this.uiHandler = uiHandler;
    }

    // -------------------- OCULTAR ICONE --------------------
    private static void hideSyncIcon(ImageView syncIcon) {
        HeaderNav$setup$8.hideSyncIcon(syncIcon);
    }

    @Override
    public void run() {
        try {
            SharedPreferences cacheFlags = activity.getSharedPreferences("iptv", Context.MODE_PRIVATE);
            boolean justFinish = cacheFlags.getBoolean("download_just_finished", false);
            boolean running = cacheFlags.getBoolean("download_running", false);
            // The mark is shown only when no download is running and a completion is pending.
            // download_just_finished is cleared right away, so one completion shows the mark once
            // rather than on every 600 ms pass.
            if (!running && justFinish) {
                if (syncIcon != null) syncIcon.setVisibility(View.VISIBLE);
                cacheFlags.edit().putBoolean("download_just_finished", false).apply();
                final ImageView icon = this.syncIcon;
                // The mark stays visible for 2200 ms, which spans three to four polling passes.
                uiHandler.postDelayed(() -> hideSyncIcon(icon), 2200L);
            }
        } catch (Exception e) {
        }

        // Rescheduled outside the try, so polling continues after an exception; this class never
        // removes the callback.
        this.uiHandler.postDelayed(this, 600L);
    }

}
