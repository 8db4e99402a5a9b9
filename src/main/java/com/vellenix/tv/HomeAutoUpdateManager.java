/*
 * Decides when to launch a background refresh of the list cache, at most once per 24 hours, and
 * tracks that run in the shared "iptv" preferences. checkAndStartIfNeeded first clears a stale
 * running flag. It then starts M3UCacheService through startBackgroundUpdate, unless a run is
 * active or the last recorded success is under 24 hours old. markSuccess stamps the success time,
 * while markFailed and forceReset only clear the running state, so a failure allows a retry on the
 * next check.
 */
package com.vellenix.tv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class HomeAutoUpdateManager {

    // -------------------- CONSTANTES --------------------
    private static final String PREFS_NAME = "iptv";
    /**
     * Time of the last successful run, written only by markSuccess; 0 means never.
     */
    private static final String KEY_LAST_AUTO_HOME_UPDATE_AT = "last_auto_home_update_at";
    private static final String KEY_AUTO_HOME_UPDATE_RUNNING = "auto_home_update_running";
    private static final String KEY_AUTO_HOME_UPDATE_STARTED_AT = "auto_home_update_started_at";

    /**
     * 86,400,000 ms between automatic runs.
     */
    private static final long INTERVAL_24H_MS = 24L * 60L * 60L * 1000L;
    /**
     * 7,200,000 ms; a running flag older than this is treated as abandoned.
     */
    private static final long RUNNING_TIMEOUT_MS = 2L * 60L * 60L * 1000L;

    public static final HomeAutoUpdateManager INSTANCE = new HomeAutoUpdateManager();

    private HomeAutoUpdateManager() {}

    // -------------------- VERIFICAR SE DEVE INICIAR --------------------
    public final boolean checkAndStartIfNeeded(Context context) {
        boolean started;

        try {
            // Uses the application context, so the same preferences file is used whichever screen
            // calls this.
            Context app = context.getApplicationContext();
            SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            long now = System.currentTimeMillis();
            long lastRun = prefs.getLong(KEY_LAST_AUTO_HOME_UPDATE_AT, 0L);
            boolean running = prefs.getBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false);
            long startedAt = prefs.getLong(KEY_AUTO_HOME_UPDATE_STARTED_AT, 0L);

            // Clears a stuck run. Example: a run started 3 h ago gives now - startedAt =
            // 10,800,000 > 7,200,000, so the flag is reset and this check may start a new run. A
            // running flag with no start time is cleared too. If the clock moved backwards, the
            // difference is negative and the flag stays set.
            if (running && (startedAt <= 0L || now - startedAt > RUNNING_TIMEOUT_MS)) {
                prefs.edit()
                        .putBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false)
                        .putLong(KEY_AUTO_HOME_UPDATE_STARTED_AT, 0L)
                        .apply();
            }

            // Re-read instead of using running: apply above already updated the in-memory values,
            // so a cleared stale run now reads false.
            if (prefs.getBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false)) return false;

            // Skips when a success was recorded under 24 hours ago. Example: a success 23 h ago
            // gives 82,800,000 < 86,400,000, so nothing starts; at 25 h a run starts. A last-run
            // time ahead of the clock gives a negative age and also skips.
            if (lastRun > 0L && now - lastRun < INTERVAL_24H_MS) return false;

            startBackgroundUpdate(app);
            started = true;
        } catch (Exception e) {
            // Any failure, including the rethrow from startBackgroundUpdate, is reported as false.
            started = false;
        }

        return started;
    }

    // -------------------- RESETAR --------------------
    public final void forceReset(Context context) {
        // Makes the same writes as markFailed: clears the running flag and start time and keeps
        // the last-success time, so the 24-hour wait is unchanged.
        try {
            Context app = context.getApplicationContext();
            SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false)
                    .putLong(KEY_AUTO_HOME_UPDATE_STARTED_AT, 0L)
                    .apply();
        } catch (Exception e) {
        }
    }

    // -------------------- GETTERS --------------------
    public final long getLastRunAt(Context context) {
        try {
            Context app = context.getApplicationContext();
            SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Returns 0 when no run was ever recorded or when reading fails.
            return prefs.getLong(KEY_LAST_AUTO_HOME_UPDATE_AT, 0L);
        } catch (Exception e) {
            return 0L;
        }
    }

    public final boolean isRunning(Context context) {
        try {
            Context app = context.getApplicationContext();
            SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false);
        } catch (Exception e) {
            return false;
        }
    }

    // -------------------- MARCAR ERRO --------------------
    public final void markFailed(Context context) {
        // Leaves last_auto_home_update_at untouched, so the next check can start again at once
        // unless an earlier success is under 24 hours old.
        try {
            Context app = context.getApplicationContext();
            SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false)
                    .putLong(KEY_AUTO_HOME_UPDATE_STARTED_AT, 0L)
                    .apply();
        } catch (Exception e) {
        }
    }

    // -------------------- MARCAR SUCESSO --------------------
    public final void markSuccess(Context context) {
        try {
            Context app = context.getApplicationContext();
            SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Success stamps the current time, which starts the next 24-hour wait, and clears the
            // running state in the same edit.
            long now = System.currentTimeMillis();
            prefs.edit()
                    .putLong(KEY_LAST_AUTO_HOME_UPDATE_AT, now)
                    .putBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false)
                    .putLong(KEY_AUTO_HOME_UPDATE_STARTED_AT, 0L)
                    .apply();
        } catch (Exception e) {
        }
    }

    // -------------------- INICIAR BACKGROUND --------------------
    public final void startBackgroundUpdate(Context context) {
        try {
            Context app = context.getApplicationContext();
            SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();

            // This manager's run markers and the download flags read by HeaderNav and
            // HeaderSyncPoller are set in one edit before the service starts; unlike the manual
            // update in HeaderNav, this one also sets download_phase.
            prefs.edit()
                    .putBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, true)
                    .putLong(KEY_AUTO_HOME_UPDATE_STARTED_AT, now)
                    .putBoolean("cache_pronto", false)
                    .putBoolean("download_running", true)
                    .putBoolean("download_just_finished", false)
                    .putInt("download_percent", 0)
                    .putString("download_phase", "download")
                    .apply();

            Intent serviceIntent = new Intent(app, M3UCacheService.class);
            // This method can be called directly, which bypasses the 24-hour and running checks in
            // checkAndStartIfNeeded.
            app.startService(serviceIntent);
        } catch (Exception e) {
            // Nothing runs, so the flags set above are undone and the caller sees the failure.
            markFailed(context);
            // download_running is cleared separately because markFailed does not touch it.
            context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("download_running", false).apply();
            // Rethrown after cleanup; checkAndStartIfNeeded turns it into false.
            throw e;
        }
    }

}
