package com.vellenix.tv;

import android.content.Intent;

/**
 * Opens the login screen without extras (manual login) and closes the splash.
 */
final class InitialSplashActivity$irLoginUI$1 {

    private InitialSplashActivity$irLoginUI$1() {
    }

    static void openLoginActivity(InitialSplashActivity activity) {
        if (!activity.marcarSaida()) {
            return;
        }
        activity.startActivity(new Intent(activity, LoginActivity.class));
        activity.finish();
    }
}
