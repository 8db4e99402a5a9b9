/*
 * Saves the profile to the server on request and reports the outcome with a toast. invokeUnit
 * builds the same form as the instant settings save, from the captured MAC, name and WhatsApp plus
 * the stored preferences, and posts it with a blocking execute to /update_profile.php. A blank
 * body, a non-"ok" status and any exception each post a ConfigActivityTask to the UI thread with
 * its own index: 0, 1 and 2. On success the returned name, WhatsApp and username go to UserDB and
 * then to the UI thread. The static helpers are the view and toast steps.
 */
package com.vellenix.tv;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONObject;

final class ConfigActivity$salvarPerfilNoServidor$1 extends Lambda implements Function0 {
    /**
     * Unlike in the instant save, the MAC is sent exactly as given, with no blank check.
     */
    final String mac;
    final String nome;
    final String wpp;
    final ConfigActivity configActivity;

    public static void applySavedProfile(ConfigActivity configActivity, String nomeServidor, String whatsappServidor, String username) {
        ConfigActivity$salvarPerfilNoServidor$1.applySavedProfileFields(configActivity, nomeServidor, whatsappServidor, username);
    }

    /**
     * Writes the server's name and WhatsApp into the inputs unconditionally, with the caret at the
     * end, then sets the user label and shows the success toast. A lateinit view that is not yet
     * assigned throws before the toast appears.
     */
    private static final void applySavedProfileFields(ConfigActivity configActivity, String nomeServidor, String whatsappServidor, String username) {
        EditText inputNome = configActivity.inputNome;
        if (inputNome == null) {
            Intrinsics.throwUninitializedPropertyAccessException("inputNome");
            throw null;
        }
        inputNome.setText(nomeServidor);
        inputNome.setSelection(inputNome.getText() != null ? inputNome.getText().length() : 0);
        EditText inputWhatsapp = configActivity.inputWhatsapp;
        if (inputWhatsapp == null) {
            Intrinsics.throwUninitializedPropertyAccessException("inputWhatsapp");
            throw null;
        }
        inputWhatsapp.setText(whatsappServidor);
        inputWhatsapp.setSelection(inputWhatsapp.getText() != null ? inputWhatsapp.getText().length() : 0);
        TextView txtUser = configActivity.txtUser;
        if (txtUser == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtUser");
            throw null;
        }
        // The label falls back in the same way as the profile fetch: a blank name gives the
        // username, and a blank username gives "-". With name "" and username "user1" the label
        // reads "Usuário: user1", but only the label changes; the input keeps the empty name.
        if (StringsKt.isBlank(nomeServidor)) {
            if (!StringsKt.isBlank(username)) {
                nomeServidor = username;
            } else {
                nomeServidor = "-";
            }
        }
        txtUser.setText("Usuário: " + nomeServidor);

        // Creating a toast needs a thread with a Looper, so this must run on the UI thread.
        Toast.makeText(configActivity, "Perfil salvo no servidor", Toast.LENGTH_SHORT).show();
    }

    /**
     * Public entry for an error toast; its private target shows the same text as the other two
     * error helpers.
     */
    public static void showSaveErrorOnStatus(ConfigActivity configActivity) {
        ConfigActivity$salvarPerfilNoServidor$1.toastStatusFailure(configActivity);
    }

    /**
     * All three error toasts show the same message, so a rejected status, a blank reply and a
     * network failure all look the same to the user.
     */
    private static final void toastStatusFailure(ConfigActivity configActivity) {
        Toast.makeText(configActivity, "Erro ao salvar perfil", Toast.LENGTH_SHORT).show();
    }

    /**
     * Wraps toastRequestFailure, which shows the shared error message.
     */
    public static void showSaveErrorOnFailure(ConfigActivity configActivity) {
        ConfigActivity$salvarPerfilNoServidor$1.toastRequestFailure(configActivity);
    }

    /**
     * Wraps toastEmptyResponse, which shows the same message as the other error wrappers.
     */
    public static void showSaveErrorOnEmptyResponse(ConfigActivity configActivity) {
        ConfigActivity$salvarPerfilNoServidor$1.toastEmptyResponse(configActivity);
    }

    private static final void toastEmptyResponse(ConfigActivity configActivity) {
        Toast.makeText(configActivity, "Erro ao salvar perfil", Toast.LENGTH_SHORT).show();
    }

    private static final void toastRequestFailure(ConfigActivity configActivity) {
        Toast.makeText(configActivity, "Erro ao salvar perfil", Toast.LENGTH_SHORT).show();
    }

    @Override
    public Object invoke() {
        invokeUnit();
        return Unit.INSTANCE;
    }

    public final void invokeUnit() {
        try {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("mac", this.mac);
            formBuilder.add("nome_cliente", this.nome);
            formBuilder.add("whatsapp", this.wpp);
            // Boolean settings are sent as "1" or "0", and each defaults to true when it was never
            // stored.
            SharedPreferences sharedPreferences = this.configActivity.prefs;
            if (sharedPreferences == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
            formBuilder.add("show_channel_quality", sharedPreferences.getBoolean("show_channel_quality", true) ? "1" : "0");
            SharedPreferences sharedPreferences2 = this.configActivity.prefs;
            if (sharedPreferences2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
            formBuilder.add("autoplay", sharedPreferences2.getBoolean("autoplay", true) ? "1" : "0");
            SharedPreferences sharedPreferences3 = this.configActivity.prefs;
            if (sharedPreferences3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
            formBuilder.add("fullscreen", sharedPreferences3.getBoolean("fullscreen", true) ? "1" : "0");
            SharedPreferences sharedPreferences4 = this.configActivity.prefs;
            if (sharedPreferences4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
            formBuilder.add("adult_block_enabled", sharedPreferences4.getBoolean("adult_block_enabled", true) ? "1" : "0");
            // String settings default to pt_BR, America/Sao_Paulo, auto and premium_2, for both a
            // missing key and a stored null; the theme values come from the home preferences.
            String string = this.configActivity.getAppPrefs().getString("app_lang", "pt_BR");
            if (string == null) {
                string = "pt_BR";
            }
            formBuilder.add("app_lang", string);
            String string2 = this.configActivity.getAppPrefs().getString("app_timezone", "America/Sao_Paulo");
            if (string2 == null) {
                string2 = "America/Sao_Paulo";
            }
            formBuilder.add("app_timezone", string2);
            String string3 = this.configActivity.getHomePrefs().getString("theme_mode", "auto");
            if (string3 == null) {
                string3 = "auto";
            }
            formBuilder.add("theme_mode", string3);
            String string4 = this.configActivity.getHomePrefs().getString("theme_manual", "premium_2");
            if (string4 == null) {
                string4 = "premium_2";
            }
            formBuilder.add("theme_manual", string4);
            FormBody formBody = formBuilder.build();
            Request.Builder httpRequestBuilder = new Request.Builder();
            httpRequestBuilder.url(this.configActivity.BASE_URL + "/update_profile.php");
            httpRequestBuilder.post(formBody);
            Response response = this.configActivity.getHttp().newCall(httpRequestBuilder.build()).execute();
            ResponseBody responseBody = response.body();
            // The body is read in full before close, and a missing body is treated as empty.
            String responseText = responseBody != null ? responseBody.string() : null;
            if (responseText == null) {
                responseText = "";
            }
            response.close();

            // A blank reply posts failure index 0 to the UI thread and stops.
            if (StringsKt.isBlank(responseText)) {
                ConfigActivity configActivity = this.configActivity;
                configActivity.runOnUiThread(new ConfigActivityTask(configActivity, 0));
                return;
            }

            JSONObject json = new JSONObject(responseText);
            // A status other than "ok", including a reply with no status key, posts index 1.
            if (!Intrinsics.areEqual(json.optString("status"), "ok")) {
                ConfigActivity configActivity2 = this.configActivity;
                configActivity2.runOnUiThread(new ConfigActivityTask(configActivity2, 1));
                return;
            }
            JSONObject optJSONObject = json.optJSONObject("data");
            // Missing keys in data fall back to the name and WhatsApp that were sent, and username
            // falls back to "". If data itself is absent, all three become empty.
            String nomeServidor = optJSONObject != null ? optJSONObject.optString("nome_cliente", this.nome) : null;
            if (nomeServidor == null) {
                nomeServidor = "";
            }
            String whatsappServidor = optJSONObject != null ? optJSONObject.optString("whatsapp", this.wpp) : null;
            if (whatsappServidor == null) {
                whatsappServidor = "";
            }
            String usernameResposta = optJSONObject != null ? optJSONObject.optString("username", "") : null;
            String username = usernameResposta == null ? "" : usernameResposta;
            // A local save error is ignored so the screen update and success toast still follow.
            try {
                new UserDB(this.configActivity).atualizarPerfil(nomeServidor, whatsappServidor);
            } catch (Exception unused) {
            }
            ConfigActivity configActivity3 = this.configActivity;
            configActivity3.runOnUiThread(new MovieDetailsTask(configActivity3, nomeServidor, whatsappServidor, username, 0));
        } catch (Exception ignored) {
            // Any exception, whether from the network, the body read or JSON parsing, posts index
            // 2 instead of ending silently as the instant save does.
            ConfigActivity configActivity4 = this.configActivity;
            configActivity4.runOnUiThread(new ConfigActivityTask(configActivity4, 2));
        }
    }

    public ConfigActivity$salvarPerfilNoServidor$1(String mac, String nome, String wpp, ConfigActivity configActivity) {
        super(0);
        this.mac = mac;
        this.nome = nome;
        this.wpp = wpp;
        this.configActivity = configActivity;
    }
}
