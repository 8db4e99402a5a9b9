/*
 * Fetches the profile for one MAC address from the server and copies it into local storage and
 * onto the screen. invokeUnit posts the MAC as a form to /api/get_usuario.php and reads the reply
 * with a blocking execute. It stops without any message on a blank body, on a status other than
 * "ok", or on any exception. On success it picks a display name, saves the name and WhatsApp
 * through UserDB, and then hands the values to runOnUiThread, because views may only be changed on
 * the UI thread. applyProfileFields, reached through the public showProfileUpdate wrapper, is the
 * step that writes the views.
 */
package com.vellenix.tv;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import android.widget.EditText;
import android.widget.TextView;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONObject;

final class ConfigActivity$puxarPerfilDoServidor$1 extends Lambda implements Function0 {
    final String mac;
    final ConfigActivity configActivity;

    public static void showProfileUpdate(
            ConfigActivity configActivity,
            String nomeExibicao,
            String vencimento,
            String nomeCliente,
            String whatsapp) {

        ConfigActivity$puxarPerfilDoServidor$1.applyProfileFields(
                configActivity,
                nomeExibicao,
                vencimento,
                nomeCliente,
                whatsapp
        );
    }

    /**
     * Writes the four values into the activity's views. Each view is a lateinit field, so a view
     * that is not yet assigned throws UninitializedPropertyAccessException. The text views get a
     * fixed "Usuário: " or "Validade: " prefix.
     */
    private static final void applyProfileFields(
            ConfigActivity configActivity,
            String nomeExibicao,
            String vencimento,
            String nomeCliente,
            String whatsapp) {

        TextView txtUser = configActivity.txtUser;
        if (txtUser == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtUser");
            throw null;
        }
        txtUser.setText("Usuário: " + nomeExibicao);
        TextView txtValidade = configActivity.txtValidade;
        if (txtValidade == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtValidade");
            throw null;
        }
        txtValidade.setText("Validade: " + vencimento);
        EditText inputNome = configActivity.inputNome;
        if (inputNome == null) {
            Intrinsics.throwUninitializedPropertyAccessException("inputNome");
            throw null;
        }
        inputNome.setText(nomeCliente);
        // Moves the caret to the end of the new text so further typing appends; a null Editable
        // puts it at position 0.
        inputNome.setSelection(inputNome.getText() != null ? inputNome.getText().length() : 0);
        EditText inputWhatsapp = configActivity.inputWhatsapp;
        if (inputWhatsapp == null) {
            Intrinsics.throwUninitializedPropertyAccessException("inputWhatsapp");
            throw null;
        }
        inputWhatsapp.setText(whatsapp);
        inputWhatsapp.setSelection(inputWhatsapp.getText() != null ? inputWhatsapp.getText().length() : 0);
    }

    @Override
    public Object invoke() {
        invokeUnit();
        return Unit.INSTANCE;
    }

    public final void invokeUnit() {
        try {
            FormBody formBody = new FormBody.Builder().add("mac", mac).build();
            Request.Builder httpRequestBuilder = new Request.Builder();
            httpRequestBuilder.url(configActivity.BASE_URL + "/api/get_usuario.php");
            httpRequestBuilder.post(formBody);
            Response response = configActivity.getHttp().newCall(httpRequestBuilder.build()).execute();
            ResponseBody responseBody = response.body();
            // A missing body is treated the same as an empty one, and the text is read in full
            // before close releases the connection.
            String responseText = responseBody != null ? responseBody.string() : null;
            if (responseText == null) {
                responseText = "";
            }
            response.close();
            if (StringsKt.isBlank(responseText)) {
                return;
            }
            JSONObject json = new JSONObject(responseText);

            // Any status other than "ok" ends the fetch without changing anything, and that
            // includes a missing key, which optString returns as "".
            if (!Intrinsics.areEqual(json.optString("status"), "ok")) {
                return;
            }

            String username = StringsKt.trim(
                    json.optString("username", "")
            ).toString();

            // A missing expiry date shows as "-", while the other fields default to empty strings;
            // every value is trimmed.
            String vencimento = StringsKt.trim(
                    json.optString("vencimento", "-")
            ).toString();

            String nomeCliente = StringsKt.trim(
                    json.optString("nome_cliente", "")
            ).toString();

            String whatsapp = StringsKt.trim(
                    json.optString("whatsapp", "")
            ).toString();

            String nomeExibicao;

            // The display name prefers the client name, then the username, then "-". With
            // nome_cliente "  " and username "user1", trimming leaves the name blank, so "user1"
            // is shown.
            if (!StringsKt.isBlank(nomeCliente)) {
                nomeExibicao = nomeCliente;
            } else if (!StringsKt.isBlank(username)) {
                nomeExibicao = username;
            } else {
                nomeExibicao = "-";
            }

            // A failed local save is ignored so the screen still updates with the server values.
            try {
                new UserDB(configActivity).atualizarPerfil(nomeCliente, whatsapp);
            } catch (Exception ignored) {
            }

            configActivity.runOnUiThread(new MultiTaskRunnable2(
                    configActivity,
                    nomeExibicao,
                    vencimento,
                    nomeCliente,
                    whatsapp,
                    0
            ));

        } catch (Exception ignored) {
        }
    }

    public ConfigActivity$puxarPerfilDoServidor$1(String mac, ConfigActivity configActivity) {
        super(0);
        this.mac = mac;
        this.configActivity = configActivity;
    }
}
