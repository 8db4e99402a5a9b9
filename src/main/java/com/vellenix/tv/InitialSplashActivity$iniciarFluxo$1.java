/*
 * Runs on the background thread started by iniciarFluxo. It reads the saved credentials, posts
 * them to the auth endpoint, parses the JSON answer and, for a valid account, may make a second
 * blocking check against the panel. Views are never touched here: each outcome is handed to the UI
 * thread as a SplashFlowRunnable mode or a DeferredActionRunnable. The activity's http client and
 * the "iptv" preferences are shared with the rest of the splash code. The static helpers call back
 * into the activity's navigation methods, and those methods reach marcarSaida, so only the first
 * navigation takes effect.
 */
package com.vellenix.tv;

import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Worker of the start-up decision. The saved account (UserDB, else the "iptv" preferences) is
 * checked with the backend's auth.php. A valid account whose panel DNS is still offered and whose
 * catalogue is downloaded goes home once the panel accepts it; a valid account otherwise goes to
 * the login screen for an automatic login; no account or any failure opens the plain login.
 */
final class InitialSplashActivity$iniciarFluxo$1 extends Lambda implements Function0 {
    final InitialSplashActivity activity;

    InitialSplashActivity$iniciarFluxo$1(InitialSplashActivity activity) {
        // Arity 0 matches Function0, whose invoke takes no arguments.
        super(0);
        this.activity = activity;
    }

    /**
     * These four helpers all end in irLoginUI, which posts the plain login to the UI thread. They
     * differ only in the outcome they are named for.
     */
    static void openLoginUiOnCachedDns(InitialSplashActivity activity) {
        activity.irLoginUI();
    }

    static void openLoginUiOnFailure(InitialSplashActivity activity) {
        activity.irLoginUI();
    }

    static void openLoginUiOnEmptyResponse(InitialSplashActivity activity) {
        activity.irLoginUI();
    }

    static void openLoginUiOnConnectError(InitialSplashActivity activity) {
        activity.irLoginUI();
    }

    static void openHomeUi(InitialSplashActivity activity) {
        // marcarSaida is false once the splash has been left or is finishing, so a second arrival
        // here opens nothing.
        if (!activity.marcarSaida()) {
            return;
        }
        activity.startActivity(new Intent(activity, HomeActivity.class));
        activity.finish();
    }

    static void openLoginUiWithAutoLogin(InitialSplashActivity activity, String user, String pass, String dns, JSONObject json, ArrayList dnsList) {
        // optString gives "" for an absent key, so these extras are empty strings, never null.
        activity.irLoginUIComAutoLogin(user, pass, dns,
                json.optString("nome_cliente").trim(),
                json.optString("whatsapp").trim(),
                json.optString("vencimento").trim(),
                dnsList);
    }

    @Override
    public Object invoke() {
        // Kotlin's thread helper calls invoke, so the real work is kept in invokeUnit and Unit is
        // returned for the Function0 contract.
        invokeUnit();
        return Unit.INSTANCE;
    }

    public final void invokeUnit() {
        // If UserDB throws, salvo stays null and every value below falls back to the preferences.
        Map<String, String> salvo = null;
        try {
            salvo = new UserDB(activity).get();
        } catch (Exception ignored) {
        }
        SharedPreferences prefs = activity.getSharedPreferences("iptv", Context.MODE_PRIVATE);
        // A blank saved username, such as "  ", counts as missing, so the "user" preference is
        // used instead.
        String user = valor(salvo, "username", prefs.getString("user", ""));
        String pass = valor(salvo, "password", prefs.getString("pass", ""));
        String dns = StringsKt.trim(valor(salvo, "dns", prefs.getString("host", "")), '/');
        // The mac value has no preference fallback, so an empty string is still sent in the form.
        String mac = valor(salvo, "mac", "");

        // The worker returns here before any network request.
        if (user.isEmpty() || pass.isEmpty()) {
            activity.irLoginUI();
            return;
        }

        String responseText;
        try {
            FormBody form = new FormBody.Builder()
                    .add("username", user)
                    .add("password", pass)
                    .add("mac", mac)
                    .build();
            Request request = new Request.Builder()
                    .url(ApiSessionHelper.INSTANCE.getServerBase(activity).replace("build", "wave") + "/api/auth.php")
                    .post(form)
                    .build();
            // try-with-resources closes the response on every path, including the early return for
            // a non-2xx status.
            try (Response response = activity.http.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    activity.runOnUiThread(new SplashFlowRunnable(activity, 1));
                    return;
                }
                ResponseBody body = response.body();
                responseText = body != null ? body.string() : "";
            }
        } catch (IOException e) {
            activity.runOnUiThread(new SplashFlowRunnable(activity, 4));
            return;
        } catch (Exception e) {
            activity.runOnUiThread(new SplashFlowRunnable(activity, 1));
            return;
        }

        if (StringsKt.isBlank(responseText)) {
            activity.runOnUiThread(new SplashFlowRunnable(activity, 2));
            return;
        }

        JSONObject json;
        try {
            json = new JSONObject(responseText);
        } catch (Exception e) {
            activity.runOnUiThread(new SplashFlowRunnable(activity, 1));
            return;
        }
        // The status must be exactly "ok"; "OK" or a missing status takes the failure route.
        if (!"ok".equals(json.optString("status"))) {
            activity.runOnUiThread(new SplashFlowRunnable(activity, 1));
            return;
        }

        ArrayList<String> dnsList = extrairDnsList(json);
        boolean dnsAtual = !dns.isEmpty() && (dnsList.isEmpty() || dnsList.contains(dns));
        // The preference credentials must be non-blank here even when the ones in use came from
        // UserDB.
        boolean cachePronto = prefs.getBoolean("cache_pronto", false)
                && !StringsKt.isBlank(prefs.getString("host", ""))
                && !StringsKt.isBlank(prefs.getString("user", ""))
                && !StringsKt.isBlank(prefs.getString("pass", ""));

        if (dnsAtual && cachePronto) {
            // This is a second blocking request on this same worker thread.
            if (painelAceita(dns, user, pass)) {
                // Mode 9 is run directly on the worker, so it finishes before mode 3 is even
                // queued on the UI thread.
                new SplashFlowRunnable(activity, 9).run();
                activity.runOnUiThread(new SplashFlowRunnable(activity, 3));
            } else {
                activity.runOnUiThread(new SplashFlowRunnable(activity, 0));
            }
            return;
        }

        // The login screen refreshes the session; a DNS no longer offered is left blank so that it
        // probes the server's list.
        activity.runOnUiThread(new DeferredActionRunnable(activity, user, pass, dnsAtual ? dns : "", json, dnsList, 0));
    }

    /**
     * A value that is missing or blank takes the fallback, a null fallback becomes "", and the
     * result is trimmed; for example, " bob " becomes "bob".
     */
    private static String valor(Map<String, String> salvo, String key, String fallback) {
        String v = salvo != null ? salvo.get(key) : null;
        if (v == null || StringsKt.isBlank(v)) {
            v = fallback;
        }
        return v == null ? "" : StringsKt.trim(v).toString();
    }

    // The "dns" array, or a single "dns" string, trimmed of '/' and without repeats.
    private static ArrayList<String> extrairDnsList(JSONObject obj) {
        ArrayList<String> dnsList = new ArrayList<>();
        JSONArray arr = obj.optJSONArray("dns");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                String cleaned = StringsKt.trim(StringsKt.trim(arr.optString(i)).toString(), '/');
                if (!cleaned.isEmpty() && !dnsList.contains(cleaned)) {
                    dnsList.add(cleaned);
                }
            }
        }
        String dnsStr = StringsKt.trim(StringsKt.trim(obj.optString("dns", "")).toString(), '/');
        // The string form is read only when no array exists, so the JSON text of an array is never
        // added as one entry.
        if (arr == null && !dnsStr.isEmpty() && !dnsList.contains(dnsStr)) {
            dnsList.add(0, dnsStr);
        }
        return dnsList;
    }

    // The panel's player_api.php must answer user_info.auth == 1 for the saved account.
    private boolean painelAceita(String dns, String user, String pass) {
        try {
            // Only the user and password are URL-encoded; dns is used as stored.
            String url = dns + "/player_api.php?username=" + URLEncoder.encode(user, "UTF-8")
                    + "&password=" + URLEncoder.encode(pass, "UTF-8");
            try (Response response = activity.http.newCall(new Request.Builder().url(url).get().build()).execute()) {
                if (!response.isSuccessful()) {
                    return false;
                }
                ResponseBody body = response.body();
                // A missing body is parsed as "{}", which has no user_info, so the result is
                // false.
                JSONObject obj = new JSONObject(body != null ? body.string() : "{}");
                JSONObject userInfo = obj.optJSONObject("user_info");
                return userInfo != null && userInfo.optInt("auth", 0) == 1;
            }
        } catch (Exception e) {
            // Any failure, such as a malformed dns URL or bad JSON, counts as a rejection and
            // leads to mode 0.
            return false;
        }
    }
}
