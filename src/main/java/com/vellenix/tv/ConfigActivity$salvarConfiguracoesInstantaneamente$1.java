/*
 * Pushes the current profile fields and app settings to the server and adopts the values the
 * server sends back. invokeUnit reads the normalized MAC from the activity and builds one form
 * from the captured name and WhatsApp plus settings taken from three preference stores. It posts
 * the form with a blocking execute to /update_profile.php. On an "ok" reply it stores the returned
 * name and WhatsApp in UserDB and posts them to the UI thread. Every failure, from the network to
 * JSON parsing, is swallowed without any message to the user.
 */
package com.vellenix.tv;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import android.content.SharedPreferences;
import android.text.Editable;
import android.widget.EditText;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONObject;

final class ConfigActivity$salvarConfiguracoesInstantaneamente$1 extends Lambda implements Function0 {
    final ConfigActivity configActivity;
    final String nome;
    final String wpp;

    public static void applyServerSettings(ConfigActivity configActivity, String nomeServidor, String whatsappServidor) {
        ConfigActivity$salvarConfiguracoesInstantaneamente$1.applyServerSettingsFields(configActivity, nomeServidor, whatsappServidor);
    }

    /**
     * Copies the server's name and WhatsApp into the input fields, replacing the text only when it
     * differs, so a field the server left unchanged keeps the user's caret and is not rewritten.
     * Both inputs are lateinit and throw if they are not yet assigned.
     */
    private static final void applyServerSettingsFields(ConfigActivity configActivity, String nomeServidor, String whatsappServidor) {
        EditText inputNome = configActivity.inputNome;
        if (inputNome == null) {
            Intrinsics.throwUninitializedPropertyAccessException("inputNome");
            throw null;
        }
        CharSequence text;
        Editable text2 = inputNome.getText();
        // A null Editable compares as null, so in that case even an empty server value is written
        // into the field.
        if (text2 == null || (text = text2.toString()) == null) {
            text = null;
        }
        if (!Intrinsics.areEqual(text, nomeServidor)) {
            inputNome.setText(nomeServidor);
            // After the text is replaced, the caret goes to the end of it, or to 0 if the Editable
            // is null.
            inputNome.setSelection(inputNome.getText() != null ? inputNome.getText().length() : 0);
        }
        EditText inputWhatsapp = configActivity.inputWhatsapp;
        if (inputWhatsapp == null) {
            Intrinsics.throwUninitializedPropertyAccessException("inputWhatsapp");
            throw null;
        }
        Editable text3 = inputWhatsapp.getText();
        if (!Intrinsics.areEqual(text3 != null ? text3.toString() : null, whatsappServidor)) {
            inputWhatsapp.setText(whatsappServidor);
            inputWhatsapp.setSelection(inputWhatsapp.getText() != null ? inputWhatsapp.getText().length() : 0);
        }
    }

    @Override
    public Object invoke() {
        invokeUnit();
        return Unit.INSTANCE;
    }

    public final void invokeUnit() {
        try {
            String macNormalizado = configActivity.getMacNormalizado();
            // Nothing is sent when the normalized MAC is blank.
            if (StringsKt.isBlank(macNormalizado)) {
                return;
            }
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("mac", macNormalizado);
            formBuilder.add("nome_cliente", nome);
            formBuilder.add("whatsapp", wpp);
            // Each boolean setting is sent as "1" or "0", and a key that was never written counts
            // as true, so a fresh install reports all four options as on.
            SharedPreferences sharedPreferences = configActivity.prefs;
            if (sharedPreferences == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
            formBuilder.add("show_channel_quality", sharedPreferences.getBoolean("show_channel_quality", true) ? "1" : "0");
            SharedPreferences sharedPreferences2 = configActivity.prefs;
            if (sharedPreferences2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
            formBuilder.add("autoplay", sharedPreferences2.getBoolean("autoplay", true) ? "1" : "0");
            SharedPreferences sharedPreferences3 = configActivity.prefs;
            if (sharedPreferences3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
            formBuilder.add("fullscreen", sharedPreferences3.getBoolean("fullscreen", true) ? "1" : "0");
            SharedPreferences sharedPreferences4 = configActivity.prefs;
            if (sharedPreferences4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
            formBuilder.add("adult_block_enabled", sharedPreferences4.getBoolean("adult_block_enabled", true) ? "1" : "0");
            // String settings fall back to fixed defaults both when the key is missing and when
            // the stored value is null: language pt_BR, timezone America/Sao_Paulo, theme mode
            // auto and manual theme premium_2.
            String str = "pt_BR";
            String string = configActivity.getAppPrefs().getString("app_lang", "pt_BR");
            if (string == null) {
                string = str;
            }
            formBuilder.add("app_lang", string);
            String string2 = configActivity.getAppPrefs().getString("app_timezone", "America/Sao_Paulo");
            if (string2 == null) {
                string2 = "America/Sao_Paulo";
            }
            formBuilder.add("app_timezone", string2);
            // The theme values come from the home preferences, language and timezone come from the
            // app preferences, and the four booleans come from the activity's prefs field.
            String string3 = configActivity.getHomePrefs().getString("theme_mode", "auto");
            if (string3 == null) {
                string3 = "auto";
            }
            formBuilder.add("theme_mode", string3);
            String string4 = configActivity.getHomePrefs().getString("theme_manual", "premium_2");
            if (string4 == null) {
                string4 = "premium_2";
            }
            formBuilder.add("theme_manual", string4);
            FormBody formBody = formBuilder.build();
            Request.Builder httpRequestBuilder = new Request.Builder();
            httpRequestBuilder.url(configActivity.BASE_URL + "/update_profile.php");
            httpRequestBuilder.post(formBody);
            Response response = configActivity.getHttp().newCall(httpRequestBuilder.build()).execute();
            ResponseBody responseBody = response.body();
            // The body is read completely before close; a missing body counts as empty and ends
            // the call.
            String responseText = responseBody != null ? responseBody.string() : null;
            if (responseText == null) {
                responseText = "";
            }
            response.close();
            if (StringsKt.isBlank(responseText)) {
                return;
            }
            JSONObject json = new JSONObject(responseText);
            if (!Intrinsics.areEqual(json.optString("status"), "ok")) {
                return;
            }
            JSONObject optJSONObject = json.optJSONObject("data");
            // When data has no nome_cliente or whatsapp key, the values this form sent are reused.
            // When data itself is absent, both become empty strings and are stored and shown that
            // way.
            String nomeServidor = optJSONObject != null ? optJSONObject.optString("nome_cliente", nome) : null;
            if (nomeServidor == null) {
                nomeServidor = "";
            }
            String whatsappResposta = optJSONObject != null ? optJSONObject.optString("whatsapp", wpp) : null;
            String whatsappServidor = whatsappResposta == null ? "" : whatsappResposta;
            // A local database error is ignored so the fields still receive the server's values.
            try {
                new UserDB(configActivity).atualizarPerfil(nomeServidor, whatsappServidor);
            } catch (Exception unused) {
            }
            ConfigActivity configActivity = this.configActivity;
            // Views may only be changed on the UI thread, so the result is posted there together
            // with the activity and both values.
            configActivity.runOnUiThread(new MultiActionRunnable(configActivity, nomeServidor, whatsappServidor, 0));
        } catch (Exception ignored) {
        }
    }

    public ConfigActivity$salvarConfiguracoesInstantaneamente$1(ConfigActivity configActivity, String nome, String wpp) {
        super(0);
        this.configActivity = configActivity;
        this.nome = nome;
        this.wpp = wpp;
    }
}
