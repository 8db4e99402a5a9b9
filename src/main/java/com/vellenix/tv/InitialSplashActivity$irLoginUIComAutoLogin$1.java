package com.vellenix.tv;

import android.content.Intent;

import java.util.ArrayList;

/**
 * Opens the login screen with the saved account in the prefill extras and auto_login set, so that
 * it refreshes the session by itself, and closes the splash.
 */
final class InitialSplashActivity$irLoginUIComAutoLogin$1 {

    private InitialSplashActivity$irLoginUIComAutoLogin$1() {
    }

    static void openLoginActivityWithPrefill(InitialSplashActivity activity, String user, String pass, String dns, String nome, String whatsapp, String vencimento, ArrayList dnsList) {
        if (!activity.marcarSaida()) {
            return;
        }
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("auto_login", true);
        intent.putExtra("prefill_user", user);
        intent.putExtra("prefill_pass", pass);
        intent.putExtra("prefill_dns", dns);
        intent.putExtra("prefill_nome", nome);
        intent.putExtra("prefill_whatsapp", whatsapp);
        intent.putExtra("prefill_vencimento", vencimento);
        intent.putStringArrayListExtra("prefill_dns_list", dnsList != null ? new ArrayList<String>(dnsList) : new ArrayList<String>());
        activity.startActivity(intent);
        activity.finish();
    }
}
