/*
 * Creates a payment for the plan passed in the intent, shows it as a PIX QR code or a PayPal
 * checkout depending on the gateway code the server returns, and watches the server until the
 * payment is approved or refused. onCreate reads the plan and calls gerarNovoPagamento, which
 * resets all per-payment state and starts gerarPagamentoBody on a worker thread. That thread posts
 * its results through the main-looper handler, which also runs the countdown, the 2.5-second
 * polling loop and the delayed success steps. Each polling tick starts another worker that reads a
 * shared payments JSON and, on some cycles, asks the gateway directly. Fields are written on
 * worker threads and read on the main thread, and parar cancels everything queued on the handler
 * at once.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PixActivity extends Activity {

    /**
     * Server root from ApiSessionHelper, set in onCreate. Every request path and the background
     * image URL are appended to it, so it must be set before gerarNovoPagamento runs.
     */
    private String BASE_URL;

    public static final PixActivity.Companion Companion = new PixActivity.Companion();

    /**
     * One client serves payment generation and every status query. The 20-second connect and
     * 30-second read/write timeouts bound how long a worker thread can block on one call.
     */
    private final OkHttpClient http;

    /**
     * Bound to the main looper. Worker threads post all UI changes here, and the timer, the
     * polling loop and the delayed modal steps also run on it, so clearing it in parar stops all
     * of them together.
     */
    private final Handler handler;

    /**
     * Id of the current payment from the generation response; it is "" until that succeeds. The
     * shared JSON is matched against it with equals, and both direct queries return early while it
     * is blank.
     */
    private String paymentId = "";

    /**
     * Gateway code from the generation response, or -1 before one arrives. Codes 0 to 3 are
     * accepted: the first three render a QR code, and 3 uses the PayPal checkout.
     */
    private int gateway = -1;

    /**
     * Seconds left on the countdown. 300 shows as 05:00, and reaching 0 starts a new payment.
     */
    private int timeLeft = 300;

    /**
     * True while the polling runnable is scheduled. iniciarPolling sets it and parar clears it.
     */
    private boolean polling;

    /**
     * Set once an approval or refusal has been shown, or the screen is destroyed. It blocks
     * further approvals, refusals, polling and timer ticks until a new payment is generated.
     */
    private boolean telaFinalizada;

    /**
     * Counts status checks in which the shared JSON gave no final state. verificarStatusBody uses
     * its value modulo 2 or 3 to decide when to run a direct gateway query. It is reset to 0 for
     * every new payment.
     */
    private int consultaManualCounter;

    /**
     * True while a direct gateway query runs on a worker thread. A later polling cycle skips
     * starting another query in the meantime, and the finally blocks clear it even when the query
     * fails.
     */
    private boolean consultaManualEmAndamento;

    /**
     * Approve URL from a PayPal generation response, or null for other gateways. The action button
     * reuses it to reopen the checkout.
     */
    private String paypalApproveUrl;

    /**
     * The MAC that was sent with the current payment, captured on the worker thread. The success
     * modal shows it, or "Não informado" when it is blank.
     */
    private String ultimoMacUsado = "";

    /**
     * The plan's "dias" value at generation time. Zero makes the approval text say "plano" and the
     * modal say "Não informado".
     */
    private int ultimoDiasRenovados;

    private double ultimoValorPago;

    private String ultimoNomePlano = "";

    /**
     * Request code for the PayPal checkout activity; onActivityResult acts only on results that
     * carry it.
     */
    private static final int REQ_PAYPAL = 9001;

    private ImageView bgPix;

    private ImageView imgQR;

    private TextView txtPlano;

    private TextView txtValor;

    private TextView txtStatus;

    private TextView txtTimer;

    private TextView txtSubPix;

    private TextView txtTituloAjuda;

    private TextView txtAjudaPagamento;

    private ProgressBar progress;

    private Button btnAcaoPagamento;

    /**
     * Parsed from the "plano_json" extra. It is read for its name, value and days, and the whole
     * object is sent as "produtos" in the payment request.
     */
    private JSONObject plano;

    /**
     * Builds the HTTP client and the main-thread handler at construction, so both exist before
     * onCreate starts any request.
     */
    public PixActivity() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        final TimeUnit timeout = TimeUnit.SECONDS;
        builder.connectTimeout(20L, timeout);
        builder.readTimeout(30L, timeout);
        builder.writeTimeout(30L, timeout);
        this.http = builder.build();
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.BASE_URL = ApiSessionHelper.INSTANCE.getServerBase(this);
        setContentView(R.layout.activity_pix);

        this.bgPix = (ImageView) findViewById(R.id.bgPix);
        this.imgQR = (ImageView) findViewById(R.id.imgQR);
        this.txtPlano = (TextView) findViewById(R.id.txtPlano);
        this.txtValor = (TextView) findViewById(R.id.txtValor);
        this.txtStatus = (TextView) findViewById(R.id.txtStatus);
        this.txtTimer = (TextView) findViewById(R.id.txtTimer);
        this.txtSubPix = (TextView) findViewById(R.id.txtSubPix);
        this.txtTituloAjuda = (TextView) findViewById(R.id.txtTituloAjuda);
        this.txtAjudaPagamento = (TextView) findViewById(R.id.txtAjudaPagamento);
        this.progress = (ProgressBar) findViewById(R.id.progressPix);
        this.btnAcaoPagamento = (Button) findViewById(R.id.btnAcaoPagamento);

        Glide.with(this)
                .load(this.BASE_URL + "/api/img/fundo.png")
                .into(this.bgPix);

        this.imgQR.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // A missing extra becomes "{}", so the labels fall back to "Plano" and R$ 0.00. Malformed
        // JSON throws a RuntimeException out of onCreate.
        String planoJson = getIntent().getStringExtra("plano_json");
        if (planoJson == null) {
            planoJson = "{}";
        }

        try {
            this.plano = new JSONObject(planoJson);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        this.txtPlano.setText(plano.optString("nome", "Plano"));
        // Locale.US keeps a dot as the decimal separator, so 19.9 shows as "R$ 19.90". The success
        // modal converts it to a comma.
        this.txtValor.setText(String.format(Locale.US, "R$ %.2f", new Object[]{Double.valueOf(plano.optDouble("valor", 0.0))}));

        this.txtSubPix.setText("Gerando pagamento...");
        this.txtTituloAjuda.setText("Como pagar");
        this.txtAjudaPagamento.setText("Aguarde enquanto geramos o pagamento.");
        this.btnAcaoPagamento.setVisibility(View.GONE);
        // The listener is attached once; onBotaoAcaoClick decides per gateway whether a tap does
        // anything.
        this.btnAcaoPagamento.setOnClickListener(view -> onBotaoAcaoClick(this, view));

        gerarNovoPagamento();
    }

    /**
     * Used both on first creation and when the countdown expires. parar runs first so that a timer
     * or polling runnable left from the previous payment cannot tick or query with the new,
     * still-empty paymentId.
     */
    private final void gerarNovoPagamento() {
        parar();

        this.timeLeft = 300;
        this.gateway = -1;
        this.paymentId = "";
        this.paypalApproveUrl = null;
        this.consultaManualEmAndamento = false;
        this.consultaManualCounter = 0;
        // Clearing the flag lets the new payment be approved or refused again after a previous
        // screen was finalized.
        this.telaFinalizada = false;

        this.ultimoMacUsado = "";
        this.ultimoDiasRenovados = 0;
        this.ultimoValorPago = 0.0;
        this.ultimoNomePlano = "";

        this.txtStatus.setText("Gerando pagamento...");
        this.progress.setVisibility(View.VISIBLE);
        this.imgQR.setImageDrawable(null);

        this.btnAcaoPagamento.setVisibility(View.GONE);
        this.txtTimer.setText("--:--");
        this.txtSubPix.setText("Gerando pagamento...");
        this.txtTituloAjuda.setText("Como pagar");
        this.txtAjudaPagamento.setText("Aguarde enquanto geramos o pagamento.");

        gerarPagamento(this.plano);
    }

    /**
     * Passes the current paymentId together with the URL. The outcome comes back through
     * onActivityResult with REQ_PAYPAL.
     */
    private final void abrirCheckoutPaypal(String url) {
        Intent intent = new Intent(this, PayPalWebCheckoutActivity.class);
        intent.putExtra("checkout_url", url);
        intent.putExtra("payment_id", this.paymentId);
        startActivityForResult(intent, REQ_PAYPAL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PAYPAL) {
            // PayPal polling starts only here, not when the checkout opens. Any other result
            // shows the retry button, which reopens the same approve URL.
            if (resultCode == RESULT_OK) {
                this.txtStatus.setText("Verificando pagamento PayPal...");
                this.progress.setVisibility(View.VISIBLE);
                iniciarPolling();
            } else {
                this.txtStatus.setText("Pagamento PayPal não concluído");
                this.progress.setVisibility(View.GONE);
                this.btnAcaoPagamento.setVisibility(View.VISIBLE);
                this.btnAcaoPagamento.setText("Tentar novamente");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes pending timer, polling and delayed dialog callbacks so none of them run against
        // a destroyed activity; the flag stops those that a request still in flight posts later.
        this.telaFinalizada = true;
        parar();
        super.onDestroy();
    }

    /**
     * The generation request blocks, so it runs on a new thread. Results reach the UI only through
     * handler posts.
     */
    private final void gerarPagamento(final JSONObject plano) {
        new Thread(() -> gerarPagamentoBody(this, plano)).start();
    }

    /**
     * Runs on the generation worker thread. It strips a PNG data-URI prefix and any line breaks
     * before decoding. A blank string or bytes that BitmapFactory cannot decode throw, and
     * gerarPagamentoBody turns that into the error message on screen.
     */
    private final void tratarPagamentoQrCode(JSONObject json) throws Exception {
        String base64 = json.optString("qr_code_base64");

        String qrCode = base64;
        qrCode = qrCode.replace("data:image/png;base64,", "");
        qrCode = qrCode.replace("\n", "");
        qrCode = qrCode.replace("\r", "");

        if (StringsKt.isBlank(qrCode)) {
            throw new Exception("QR Code não retornado pelo servidor");
        }

        byte[] bytes = Base64.decode(qrCode, Base64.DEFAULT);

        Bitmap original = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (original == null) {
            throw new Exception("QR Code inválido");
        }

        // white quiet zone around the code so it scans reliably
        int padding = original.getWidth() / 12;
        // The quiet zone is one twelfth of the width on each side. For example, a 300-pixel code
        // gets 25 pixels of padding, giving a final size of 350 × 350.
        int finalSize = original.getWidth() + padding * 2;

        // The canvas is square and sized from the width alone.
        Bitmap finalBitmap = Bitmap.createBitmap(finalSize, finalSize, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(finalBitmap);
        // White, the colour of the quiet zone.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(original, (float) padding, (float) padding, null);

        // The bitmap is built off the main thread and handed to the UI only through the handler.
        this.handler.post(() -> tratarPagamentoQrCodeUi(this, finalBitmap));
    }

    /**
     * Runs on the worker thread. optString returns "" when the key is missing, so a missing URL is
     * caught by the isBlank check and ends up as the generation error.
     */
    private final void tratarPagamentoPaypal(JSONObject json) throws Exception {
        this.paypalApproveUrl = json.optString("approve_url");

        if (this.paypalApproveUrl == null || StringsKt.isBlank(this.paypalApproveUrl)) {
            throw new Exception("PayPal não retornou URL de aprovação");
        }

        this.handler.post(() -> tratarPagamentoPaypalUi(this));
    }

    // gateways 0-2 are paid through a PIX QR code, 3 through PayPal
    private final void configurarTextosPorGateway(int gateway) {
        if (gateway == 0 || gateway == 1 || gateway == 2) {
            this.txtSubPix.setText("Ativação automática após a confirmação do pagamento");
            this.txtTituloAjuda.setText("Como pagar");
            this.txtAjudaPagamento.setText(
                    "1. Abra o app do seu banco\n\n" +
                            "2. Escolha PIX → Pagar com QR Code\n\n" +
                            "3. Escaneie o QR ao lado\n\n" +
                            "4. Aguarde a confirmação automática"
            );
            return;
        }

        if (gateway == 3) {
            this.txtSubPix.setText("Pagamento via PayPal com ativação automática");
            this.txtTituloAjuda.setText("Como pagar com PayPal");
            this.txtAjudaPagamento.setText(
                    "1. Toque no botão para abrir o PayPal\n\n" +
                            "2. Faça login na sua conta\n\n" +
                            "3. Aprove o pagamento\n\n" +
                            "4. Volte para o app e aguarde a confirmação"
            );
            return;
        }

        this.txtSubPix.setText("Ativação automática após o pagamento");
        this.txtTituloAjuda.setText("Como pagar");
        this.txtAjudaPagamento.setText(
                "1. Siga as instruções da tela\n\n" +
                        "2. Conclua o pagamento\n\n" +
                        "3. Aguarde a confirmação automática"
        );
    }

    /**
     * Drawn for PayPal payments in the image slot that holds the QR code for other gateways. It is
     * 600 × 600 on white, and center alignment makes x = 300 the middle of each line.
     */
    private final Bitmap criarBitmapPaypalPlaceholder() {
        Bitmap large = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(large);
        canvas.drawColor(Color.WHITE);

        Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.BLACK);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(42.0f);
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A dark grey for the secondary lines.
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(30.0f);

        float cx = 300.0f;
        canvas.drawText("PayPal", cx, 220.0f, titlePaint);
        canvas.drawText("Pagamento web seguro", cx, 300.0f, paint);
        canvas.drawText("Abra o checkout para continuar", cx, 350.0f, paint);

        return large;
    }

    /**
     * The first check runs at once through post, and the runnable then reschedules itself every
     * 2500 ms while polling is set and the screen is not finalized. Each tick starts a new thread,
     * so a request slower than 2.5 seconds can overlap the next one.
     */
    private final void iniciarPolling() {
        // A loop already running goes on; a second one would double the checks.
        if (this.polling) {
            return;
        }
        this.polling = true;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (PixActivity.this.polling && !PixActivity.this.telaFinalizada) {
                    PixActivity.this.verificarStatus();
                    PixActivity.this.handler.postDelayed(this, 2500L);
                }
            }
        });
    }

    /**
     * Each tick shows the current value before decrementing it. 300 shows 05:00, and the tick that
     * shows 00:00 comes about 300 seconds after the start; that tick regenerates the payment
     * instead of rescheduling.
     */
    private final void iniciarTimer() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (PixActivity.this.telaFinalizada) {
                    return;
                }

                int min = PixActivity.this.timeLeft / 60;
                int sec = PixActivity.this.timeLeft % 60;
                PixActivity.this.txtTimer.setText(String.format("%02d:%02d", new Object[]{Integer.valueOf(min), Integer.valueOf(sec)}));

                if (PixActivity.this.timeLeft > 0) {
                    PixActivity outer = PixActivity.this;
                    outer.timeLeft = outer.timeLeft - 1;
                    PixActivity.this.handler.postDelayed(this, 1000L);
                } else {
                    PixActivity.this.txtStatus.setText("Pagamento expirado. Gerando novo...");
                    // gerarNovoPagamento calls parar, which removes any pending runnable on the
                    // handler before the new payment starts.
                    PixActivity.this.gerarNovoPagamento();
                }
            }
        });
    }

    /**
     * Each call starts a separate worker, so several checks can be in flight at once.
     */
    private final void verificarStatus() {
        new Thread(() -> verificarStatusBody(this)).start();
    }

    // returns true once the payment reached a final state
    private final boolean consultarJsonPagamentos() throws JSONException, IOException {
        // Fetches the shared list of payments and stops at the first entry whose payment_id equals
        // the current id. It returns false on an HTTP failure, a blank body, no matching entry or
        // a non-final status. Invalid JSON throws out of this method, and that cycle then does not
        // increment the counter.
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(this.BASE_URL + "/api/streamapp_pagamentos.json");
        Request req = reqBuilder.build();

        try (Response resp = this.http.newCall(req).execute()) {
            ResponseBody bodyResp = resp.body();
            String raw = bodyResp != null ? bodyResp.string() : null;
            if (raw == null) {
                raw = "";
            }

            if (!resp.isSuccessful() || StringsKt.isBlank(raw)) {
                return false;
            }

            JSONObject json = new JSONObject(raw);
            JSONArray pagamentos = json.optJSONArray("pagamentos");
            if (pagamentos == null) {
                pagamentos = new JSONArray();
            }

            int i = 0;
            int length = pagamentos.length();
            while (i < length) {
                JSONObject item = pagamentos.optJSONObject(i);
                if (item == null) {
                    i++;
                } else {
                    String id = item.optString("payment_id");
                    if (!id.equals(this.paymentId)) {
                        i++;
                    } else {
                        String status = item.optString("status");

                        Locale locale = Locale.getDefault();
                        // The status is lowercased before it is compared with the lowercase lists,
                        // so "Approved" counts as paid.
                        String statusNormalizado = status.toLowerCase(locale);

                        if (statusEhPago(statusNormalizado)) {
                            this.handler.post(() -> aprovarPorJson(this));
                            return true;
                        } else if (statusEhRecusado(statusNormalizado)) {
                            this.handler.post(() -> reprovarPorJson(this));
                            return true;
                        } else {
                            // A pending status only updates the label; returning false lets the
                            // counter advance toward a direct gateway query.
                            this.handler.post(() -> jsonStatusPendente(this, statusNormalizado));
                            return false;
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Asks the server for the Mercado Pago status of the current payment. The status in "baixa"
     * takes precedence over the one in "consulta". When neither is present the status is "", which
     * lands in the pending branch, and mpStatusPendente then leaves the label unchanged. A
     * response with success false returns early, but finally still clears the in-progress flag.
     */
    private final void consultarMercadoPagoManual() {
        if (StringsKt.isBlank(this.paymentId)) {
            return;
        }

        this.consultaManualEmAndamento = true;

        try {
            // paymentId is appended to the query string exactly as stored.
            String url = this.BASE_URL + "/api/streamapp_webhook.php?modo=consultar_mp&payment_id=" + this.paymentId;

            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(url);
            reqBuilder.get();
            Request req = reqBuilder.build();

            try (Response resp = this.http.newCall(req).execute()) {
                ResponseBody bodyResp = resp.body();
                String raw = bodyResp != null ? bodyResp.string() : null;
                if (raw == null) {
                    raw = "";
                }

                if (resp.isSuccessful() && !StringsKt.isBlank(raw)) {
                    JSONObject json = new JSONObject(raw);
                    if (!json.optBoolean("success", false)) {
                        return;
                    }

                    JSONObject baixa = json.optJSONObject("baixa");
                    JSONObject consulta = json.optJSONObject("consulta");

                    String status = "";
                    if (baixa != null) {
                        String s = baixa.optString("status");
                        if (s != null) {
                            status = s;
                        }
                    } else if (consulta != null) {
                        String s = consulta.optString("status");
                        if (s != null) {
                            status = s;
                        }
                    }

                    Locale locale = Locale.getDefault();
                    String statusNormalizado = status.toLowerCase(locale);

                    if (statusEhPago(statusNormalizado)) {
                        this.handler.post(() -> aprovarPorMercadoPago(this));
                    } else if (statusEhRecusado(statusNormalizado)) {
                        this.handler.post(() -> reprovarPorMercadoPago(this));
                    } else {
                        this.handler.post(() -> mpStatusPendente(statusNormalizado, this));
                    }
                }
            }
        } catch (Exception e) {
            // ignored: the next polling cycle queries again
        } finally {
            this.consultaManualEmAndamento = false;
        }
    }

    /**
     * Same flow as the Mercado Pago query, using modo=consultar_paypal and the PayPal result
     * handlers.
     */
    private final void consultarPaypalManual() {
        if (StringsKt.isBlank(this.paymentId)) {
            return;
        }

        this.consultaManualEmAndamento = true;

        try {
            String url = this.BASE_URL + "/api/streamapp_webhook.php?modo=consultar_paypal&payment_id=" + this.paymentId;

            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(url);
            reqBuilder.get();
            Request req = reqBuilder.build();

            try (Response resp = this.http.newCall(req).execute()) {
                ResponseBody bodyResp = resp.body();
                String raw = bodyResp != null ? bodyResp.string() : null;
                if (raw == null) {
                    raw = "";
                }

                if (resp.isSuccessful() && !StringsKt.isBlank(raw)) {
                    JSONObject json = new JSONObject(raw);
                    if (!json.optBoolean("success", false)) {
                        return;
                    }

                    JSONObject baixa = json.optJSONObject("baixa");
                    JSONObject consulta = json.optJSONObject("consulta");

                    String status = "";
                    if (baixa != null) {
                        String s = baixa.optString("status");
                        if (s != null) {
                            status = s;
                        }
                    } else if (consulta != null) {
                        String s = consulta.optString("status");
                        if (s != null) {
                            status = s;
                        }
                    }

                    Locale locale = Locale.getDefault();
                    String statusNormalizado = status.toLowerCase(locale);

                    if (statusEhPago(statusNormalizado)) {
                        this.handler.post(() -> aprovarPorPaypal(this));
                    } else if (statusEhRecusado(statusNormalizado)) {
                        this.handler.post(() -> reprovarPorPaypal(this));
                    } else {
                        this.handler.post(() -> paypalStatusPendente(statusNormalizado, this));
                    }
                }
            }
        } catch (Exception e) {
            // ignored: the next polling cycle queries again
        } finally {
            this.consultaManualEmAndamento = false;
        }
    }

    /**
     * Needs an exact match, so callers must lowercase the status first; "paid " with a trailing
     * space would not count as paid.
     */
    private final boolean statusEhPago(String status) {
        List pagos = Arrays.asList(new String[]{"paid", "approved", "completed", "accredited"});
        return pagos.contains(status);
    }

    /**
     * Same exact-match rule as statusEhPago. Any status in neither list is treated as pending.
     */
    private final boolean statusEhRecusado(String status) {
        List recusados = Arrays.asList(new String[]{"cancelled", "canceled", "denied", "failed"});
        return recusados.contains(status);
    }

    /**
     * Maps a status to the pending label. Unknown values are echoed in their original form; for
     * example, "waiting" shows as "Status: waiting", and "" shows as "Status: ".
     */
    private final String textoStatusPendente(String status) {
        Locale locale = Locale.getDefault();
        String normalizado = status.toLowerCase(locale);

        switch (normalizado) {
            case "pending":
            case "pendente":
            case "created":
                return "Aguardando pagamento...";
            case "in_process":
            case "processing":
                return "Pagamento em processamento...";
            case "approved":
                return "Pagamento aprovado, ativando plano...";
            case "completed":
                return "Pagamento concluído, ativando plano...";
            default:
                return "Status: " + status;
        }
    }

    /**
     * Fills the success dialog from the values captured at generation time. The amount is
     * formatted with a dot and then the dot is swapped for a comma, so 29.9 shows as "R$ 29,90".
     * Blank values fall back to placeholder text.
     */
    private final void mostrarModalSucesso() {
        Dialog dialog = new Dialog(this);
        // FEATURE_NO_TITLE has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_pix_sucesso_premium);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        Window window2 = dialog.getWindow();
        if (window2 != null) {
            // Full width, height of the content.
            window2.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView txtTitulo = (TextView) dialog.findViewById(R.id.txtTituloSucesso);
        TextView txtSubtitulo = (TextView) dialog.findViewById(R.id.txtSubtituloSucesso);
        TextView txtPlanoSucesso = (TextView) dialog.findViewById(R.id.txtPlanoSucesso);
        TextView txtValorSucesso = (TextView) dialog.findViewById(R.id.txtValorSucesso);
        TextView txtDiasSucesso = (TextView) dialog.findViewById(R.id.txtDiasSucesso);
        TextView txtMacSucesso = (TextView) dialog.findViewById(R.id.txtMacSucesso);
        TextView txtPaymentIdSucesso = (TextView) dialog.findViewById(R.id.txtPaymentIdSucesso);
        TextView txtRodapeSucesso = (TextView) dialog.findViewById(R.id.txtRodapeSucesso);

        txtTitulo.setText("Pagamento aprovado");
        txtSubtitulo.setText("Seu plano foi ativado com sucesso");

        txtPlanoSucesso.setText(!StringsKt.isBlank(this.ultimoNomePlano) ? this.ultimoNomePlano : "Plano");

        String valorFormatado = String.format(Locale.US, "R$ %.2f", new Object[]{Double.valueOf(this.ultimoValorPago)});
        txtValorSucesso.setText(valorFormatado.replace(".", ","));

        txtDiasSucesso.setText(this.ultimoDiasRenovados > 0 ? this.ultimoDiasRenovados + " dias" : "Não informado");

        txtMacSucesso.setText(!StringsKt.isBlank(this.ultimoMacUsado) ? this.ultimoMacUsado : "Não informado");

        txtPaymentIdSucesso.setText(!StringsKt.isBlank(this.paymentId) ? this.paymentId : "---");

        txtRodapeSucesso.setText("Redirecionando para a tela inicial...");

        dialog.show();

        // aprovarNaTela calls parar before this is posted, so this callback survives. Only parar
        // in onDestroy would remove it before it opens the home screen.
        this.handler.postDelayed(() -> fecharModalSucesso(dialog, this), 6200L);
    }

    /**
     * The shared JSON check and a direct query can each post an approval. The telaFinalizada guard
     * lets only the first one act. parar stops the countdown and polling, and the modal opens 800
     * ms later.
     */
    private final void aprovarNaTela() {
        if (this.telaFinalizada) {
            return;
        }

        this.telaFinalizada = true;
        parar();

        this.progress.setVisibility(View.GONE);

        String detalhe = this.ultimoDiasRenovados > 0
                ? this.ultimoDiasRenovados + " dias"
                : "plano";

        this.txtStatus.setText("Pagamento aprovado! Renovando " + detalhe + "...");
        this.btnAcaoPagamento.setVisibility(View.GONE);

        this.handler.postDelayed(() -> aprovarNaTelaDelayed(this), 800L);
    }

    /**
     * Ends the screen on a refusal. Only PayPal payments get the retry button, which reopens the
     * same approve URL. QR gateways are left showing the refusal with the timer stopped.
     */
    private final void reprovarNaTela() {
        if (this.telaFinalizada) {
            return;
        }

        this.telaFinalizada = true;
        parar();

        this.progress.setVisibility(View.GONE);
        this.txtStatus.setText("Pagamento não aprovado");

        if (this.gateway == 3) {
            this.btnAcaoPagamento.setVisibility(View.VISIBLE);
            this.btnAcaoPagamento.setText("Tentar novamente");
        }
    }

    /**
     * Run on the handler 800 ms after approval; the modal uses the values captured at generation
     * time.
     */
    static final void aprovarNaTelaDelayed(PixActivity activity) {
        activity.mostrarModalSucesso();
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending runnable on this handler, not only the
     * loops. This includes UI updates that worker threads posted but that have not yet run.
     */
    private final void parar() {
        this.polling = false;
        this.handler.removeCallbacksAndMessages(null);
    }

    // prefers well-known interface names, then falls back to any interface with a valid MAC
    private final String getBestMacAddress() {
        List prioridade = Arrays.asList(new String[]{"wlan0", "eth0", "en0", "enp0s3"});

        try {
            List nets = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (String nomeInterface : (List<String>) prioridade) {
                Iterator it = nets.iterator();
                Object selected = null;
                while (it.hasNext()) {
                    Object item = it.next();
                    NetworkInterface ni = (NetworkInterface) item;
                    if (ni.getName().equalsIgnoreCase(nomeInterface)) {
                        selected = item;
                        break;
                    }
                }

                NetworkInterface ni = (NetworkInterface) selected;
                if (ni != null) {
                    byte[] hw = ni.getHardwareAddress();
                    String mac = formatMac(hw);
                    if (isValidMac(mac)) {
                        return mac;
                    }
                }
            }

            // Fallback in enumeration order. Interfaces that report no hardware address produce ""
            // and are skipped.
            for (NetworkInterface ni : (ArrayList<NetworkInterface>) nets) {
                byte[] hw = ni.getHardwareAddress();
                String mac = formatMac(hw);
                if (isValidMac(mac)) {
                    return mac;
                }
            }
        } catch (Exception e) {
            // no readable interface: fall through to an empty MAC
        }

        return "";
    }

    /**
     * Accepts only six colon-separated pairs of uppercase hex digits, which is the form formatMac
     * produces. The two fixed values above are rejected even though they match the pattern.
     */
    private final boolean isValidMac(String mac) {
        if (StringsKt.isBlank(mac)) {
            return false;
        }

        if (mac.equals("00:00:00:00:00:00")) {
            return false;
        }

        if (mac.equals("02:00:00:00:00:00")) {
            return false;
        }

        Pattern pattern = Pattern.compile("^([0-9A-F]{2}:){5}[0-9A-F]{2}$");

        return pattern.matcher(mac).matches();
    }

    /**
     * A non-blank intent extra wins; a missing or whitespace-only one falls back to the saved
     * user's column (UserDB, which the login and the settings write). Both values are trimmed,
     * and the result is "" when neither has one (nothing stores an email or CPF).
     */
    private final String obterExtraOuPrefs(String extraKey, String prefsKey) {
        // The trimmed intent value is tried first; an empty result sends the lookup to the saved
        // user map.
        String fromIntent = getIntent().getStringExtra(extraKey);
        if (fromIntent != null) {
            fromIntent = StringsKt.trim((CharSequence) fromIntent).toString();
        }

        if (fromIntent == null) {
            fromIntent = "";
        }

        if (fromIntent.length() > 0) {
            return fromIntent;
        }

        Map<String, String> salvo = new UserDB(this).get();
        // A null map and a missing key both end up as "".
        String fromPrefs = salvo != null ? salvo.get(prefsKey) : "";
        if (fromPrefs == null) {
            fromPrefs = "";
        }

        return StringsKt.trim((CharSequence) fromPrefs).toString();
    }

    /**
     * Joins each byte as two uppercase hex digits. %02X prints a negative byte as its unsigned
     * value, so the bytes 0x0A and (byte) 0xFF give "0A:FF". A null or empty array gives "".
     */
    private final String formatMac(byte[] macBytes) throws IOException {
        if (macBytes != null) {
            if (macBytes.length != 0) {
                StringBuilder mac = new StringBuilder();
                for (int i = 0; i < macBytes.length; i++) {
                    if (i > 0) {
                        mac.append(":");
                    }
                    mac.append(String.format("%02X", macBytes[i]));
                }
                return mac.toString();
            }
        }

        return "";
    }

    /**
     * Only PayPal payments with a non-blank approve URL react to a tap. For other gateways the
     * button is hidden and a tap does nothing.
     */
    static final void onBotaoAcaoClick(PixActivity activity, View it) {
        if (activity.gateway == 3) {
            String urlPayPal = activity.paypalApproveUrl;
            if (urlPayPal != null && !StringsKt.isBlank(urlPayPal)) {
                activity.abrirCheckoutPaypal(activity.paypalApproveUrl);
            }
        }
    }

    /**
     * Handler callback for a paid status in the shared JSON.
     */
    static final void aprovarPorJson(PixActivity activity) {
        activity.aprovarNaTela();
    }

    /**
     * Handler callback for a refused status in the shared JSON.
     */
    static final void reprovarPorJson(PixActivity activity) {
        activity.reprovarNaTela();
    }

    /**
     * Unlike the two direct-query versions, this one also shows a blank status, as "Status: ".
     */
    static final void jsonStatusPendente(PixActivity activity, String statusNormalizado) {
        activity.txtStatus.setText(activity.textoStatusPendente(statusNormalizado));
    }

    /**
     * Handler callback for a paid status from the Mercado Pago query.
     */
    static final void aprovarPorMercadoPago(PixActivity activity) {
        activity.aprovarNaTela();
    }

    /**
     * Handler callback for a refused status from the Mercado Pago query.
     */
    static final void reprovarPorMercadoPago(PixActivity activity) {
        activity.reprovarNaTela();
    }

    /**
     * A blank status leaves the current label unchanged.
     */
    static final void mpStatusPendente(String statusNormalizado, PixActivity activity) {
        if (!StringsKt.isBlank(statusNormalizado)) {
            activity.txtStatus.setText(activity.textoStatusPendente(statusNormalizado));
        }
    }

    /**
     * Same rule as mpStatusPendente: a blank status leaves the label as it is.
     */
    static final void paypalStatusPendente(String statusNormalizado, PixActivity activity) {
        if (!StringsKt.isBlank(statusNormalizado)) {
            activity.txtStatus.setText(activity.textoStatusPendente(statusNormalizado));
        }
    }

    /**
     * Handler callback for a paid status from the PayPal query.
     */
    static final void aprovarPorPaypal(PixActivity activity) {
        activity.aprovarNaTela();
    }

    /**
     * Handler callback for a refused status from the PayPal query.
     */
    static final void reprovarPorPaypal(PixActivity activity) {
        activity.reprovarNaTela();
    }

    /**
     * Runs on the main thread once the gateway is known, and is posted before the QR or PayPal UI.
     * QR gateways get a fresh 5-minute countdown; PayPal shows "--:--" and has no expiry.
     */
    static final void gerarPagamentoConfigurar(PixActivity activity) {
        activity.configurarTextosPorGateway(activity.gateway);
        if (activity.gateway != 3) {
            activity.timeLeft = 300;
            activity.iniciarTimer();
        } else {
            activity.txtTimer.setText("--:--");
        }
    }

    /**
     * If the failure comes after gerarPagamentoConfigurar started the countdown, for example a QR
     * image that fails to decode, the next timer tick overwrites "--:--". When that countdown
     * reaches zero, it triggers a new generation.
     */
    static final void gerarPagamentoErro(PixActivity activity, Exception e) {
        activity.progress.setVisibility(View.GONE);
        activity.txtStatus.setText("Erro ao gerar pagamento: " + e.getMessage());
        activity.txtTimer.setText("--:--");
    }

    /**
     * Worker-thread body of the generation request. In order, it captures the display values,
     * gathers customer data, posts the JSON payload, rejects a non-2xx status or success false,
     * stores the id and gateway, posts the screen setup and then renders the QR code or the PayPal
     * checkout. Any exception is shown through gerarPagamentoErro.
     */
    static final void gerarPagamentoBody(PixActivity activity, JSONObject plano) {
        try {
            String macAddress = activity.getBestMacAddress();
            // An unavailable android_id is sent as "".
            String deviceId = android.provider.Settings.Secure.getString(activity.getContentResolver(), "android_id");
            if (deviceId == null) {
                deviceId = "";
            }

            // These values are captured before the request, so the approval text and the modal use
            // them whatever the server returns.
            activity.ultimoMacUsado = macAddress;
            activity.ultimoDiasRenovados = plano.optInt("dias", 0);
            activity.ultimoValorPago = plano.optDouble("valor", 0.0);
            String nomePlano = plano.optString("nome", "Plano");
            activity.ultimoNomePlano = nomePlano;

            String nome = activity.obterExtraOuPrefs("cliente_nome", "nome_cliente");
            String email = activity.obterExtraOuPrefs("cliente_email", "email");
            String cpf = activity.obterExtraOuPrefs("cliente_cpf", "cpf");
            String whatsapp = activity.obterExtraOuPrefs("cliente_whatsapp", "whatsapp");

            JSONObject payload = new JSONObject();
            payload.put("nome", nome);
            payload.put("email", email);
            payload.put("cpf", cpf);
            payload.put("whatsapp", whatsapp);
            payload.put("mac", macAddress);
            payload.put("device_id", deviceId);
            payload.put("produtos", plano);
            // The total is the plan's own value; a plan without "valor" sends 0.0.
            payload.put("total", plano.optDouble("valor", 0.0));

            String body = payload.toString();

            RequestBody requestBody = RequestBody.create(body, MediaType.get("application/json"));

            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(activity.BASE_URL + "/api/streamapp_gerar_pix.php");
            reqBuilder.post(requestBody);
            Request req = reqBuilder.build();

            try (Response resp = activity.http.newCall(req).execute()) {
                ResponseBody bodyResp = resp.body();
                String raw = bodyResp != null ? bodyResp.string() : null;
                if (raw == null) {
                    raw = "";
                }

                if (!resp.isSuccessful()) {
                    // The error includes the HTTP code and raw body, for example "HTTP 500: ..."
                    // on the status line.
                    throw new Exception("HTTP " + resp.code() + ": " + raw);
                }

                JSONObject json = new JSONObject(raw);
                if (!json.optBoolean("success", false)) {
                    String erro = json.optString("error", "Erro ao gerar pagamento");
                    Object detalhes = json.opt("detalhes");
                    String detalhesStr = detalhes != null ? detalhes.toString() : null;
                    if (detalhesStr == null) {
                        detalhesStr = "";
                    }

                    if (!StringsKt.isBlank(detalhesStr)) {
                        // Non-blank details are appended after a colon, for example "Erro: saldo"
                        // when the error is "Erro" and the details are "saldo".
                        erro = erro + ": " + detalhesStr;
                    }

                    throw new Exception(erro);
                }

                String paymentId = json.optString("payment_id");
                activity.paymentId = paymentId;
                activity.gateway = json.optInt("gateway", -1);

                // Codes outside 0 to 3 fail here, before any UI setup is posted.
                if (activity.gateway < 0 || activity.gateway >= 4) {
                    throw new Exception("Gateway retornado inválido");
                }
                activity.handler.post(() -> gerarPagamentoConfigurar(activity));

                int gateway = activity.gateway;
                if (gateway == 0 || gateway == 1 || gateway == 2) {
                    activity.tratarPagamentoQrCode(json);
                } else if (gateway != 3) {
                    throw new Exception("Gateway não suportado");
                } else {
                    activity.tratarPagamentoPaypal(json);
                }
            }
        } catch (Exception e) {
            // The caught exception is captured so its message can be shown on the main thread.
            activity.handler.post(() -> gerarPagamentoErro(activity, e));
        }
    }

    // Mercado Pago (gateway 1) is queried directly every third cycle, PayPal (gateway 3) every second one
    static final void verificarStatusBody(PixActivity activity) {
        try {
            if (!activity.consultarJsonPagamentos()) {
                int contador = activity.consultaManualCounter + 1;
                activity.consultaManualCounter = contador;
                int gateway = activity.gateway;
                if (gateway != 1) {
                    if (gateway == 3 && !activity.consultaManualEmAndamento && contador % 2 == 0) {
                        activity.consultarPaypalManual();
                    }
                } else if (!activity.consultaManualEmAndamento && contador % 3 == 0) {
                    activity.consultarMercadoPagoManual();
                }
            }
        } catch (Exception e) {
            // ignored: polling retries on the next cycle
        }
    }

    /**
     * Skipped if the screen was already finalized. The checkout opens right away, and the visible
     * button lets the user reopen it after returning.
     */
    static final void tratarPagamentoPaypalUi(PixActivity activity) {
        if (activity.telaFinalizada) {
            return;
        }
        activity.progress.setVisibility(View.GONE);
        activity.imgQR.setVisibility(View.VISIBLE);
        activity.imgQR.setImageBitmap(activity.criarBitmapPaypalPlaceholder());
        activity.txtStatus.setText("Toque no botão abaixo para abrir o PayPal");
        activity.txtTimer.setText("--:--");
        activity.btnAcaoPagamento.setVisibility(View.VISIBLE);
        activity.btnAcaoPagamento.setText("Abrir PayPal");
        String str = activity.paypalApproveUrl;
        activity.abrirCheckoutPaypal(str);
    }

    /**
     * Shows the padded QR code and starts polling; the countdown was already started by
     * gerarPagamentoConfigurar.
     */
    static final void tratarPagamentoQrCodeUi(PixActivity activity, Bitmap finalBitmap) {
        activity.progress.setVisibility(View.GONE);
        activity.imgQR.setVisibility(View.VISIBLE);
        activity.imgQR.setImageBitmap(finalBitmap);
        activity.txtStatus.setText("Aguardando pagamento...");
        activity.btnAcaoPagamento.setVisibility(View.GONE);
        activity.iniciarPolling();
    }

    /**
     * finish removes this screen after opening the home screen, so Back does not return to a
     * completed payment.
     */
    static final void fecharModalSucesso(Dialog dialog, PixActivity activity) {
        dialog.dismiss();
        activity.startActivity(new Intent(activity, HomeActivity.class));
        activity.finish();
    }

    /**
     * Holds no members; only the static Companion field creates an instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
