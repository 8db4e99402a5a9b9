/*
 * Drives the plan list, Pix and PayPal screens under Robolectric against a local HttpServer whose
 * answer method plays four API endpoints. setUp starts that server on a free loopback port, stores
 * its address as server_base and saves a user, so the activities call this server and send that
 * user's details; tearDown stops it. The fields below are shared between the server's thread and
 * the test thread: created numbers the payments, paid turns them approved, queries and lists
 * record what the app asked, and gate can hold payment creation back. Each test then advances the
 * main looper and polls until the screen shows the expected state.
 */
package com.vellenix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plans, Pix and PayPal against an in-test backend: plan 1 pays by Pix QR (gateway 1), plan 4 by
 * PayPal (gateway 3); every payment is pending unless the test puts its id in {@code paid}.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    /**
     * Serves both as the first entry of the plan list and as the plano_json extra that startPix
     * hands to PixActivity directly.
     */
    private static final String MENSAL = "{\"id\":1,\"nome\":\"Mensal\",\"dias\":30,\"valor\":29.9}";
    /**
     * Not in the plan list; it is only passed to PixActivity, and its id 4 makes answer reply with
     * a PayPal approve_url instead of a QR.
     */
    private static final String ANUAL = "{\"id\":4,\"nome\":\"Anual\",\"dias\":365,\"valor\":249.9}";
    private HttpServer server;
    private String base;
    /**
     * Plan list answer; not final so a test can set it to "[]" for an empty list or to null so the
     * endpoint fails with 500, before it builds the activity.
     */
    private String planos = "[" + MENSAL + ",{\"id\":2,\"nome\":\"Trimestral\",\"dias\":90,\"valor\":79.9}]";
    /**
     * Payment creation bodies in arrival order; entry i (from 0) gets the id "P" + (i + 1), so the
     * first request is P1 and the second P2.
     */
    private final List<JSONObject> created = new CopyOnWriteArrayList<>();
    /**
     * Query strings of webhook calls, checked against the exact mode and payment id the app asked
     * about.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();
    /**
     * Payment ids the list endpoint reports as approved; any other created id is reported pending.
     */
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    /**
     * Count of payment list calls; the test that leaves early asserts it stays 0, i.e. no polling
     * ever started.
     */
    private final AtomicInteger lists = new AtomicInteger();
    /**
     * Count 0 by default, so the await in answer returns at once; volatile because a test swaps in
     * a closed latch that the server thread must see.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // commit writes synchronously, so the address is stored before any activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("iptv", 0).edit().putString("server_base", base).commit();
        // The name and phone number saved here are what the Pix test later expects in the payment
        // request.
        new UserDB(RuntimeEnvironment.getApplication()).salvar("aa:bb", base, "demo", "demo123", "31/12/2030", "Cliente Demo", "5511999990001");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Routes by path only, so query strings never change the answer; any exception becomes a 500
     * whose body is the exception text.
     */
    private void answer(HttpExchange x) throws java.io.IOException {
        String path = x.getRequestURI().getPath(), body;
        int code = 200;
        try {
            if (path.equals("/api/planos.php")) {
                // A null list gives 500 with a plain-text body, which the failing-list test
                // expects to show as an error.
                code = planos == null ? 500 : 200;
                body = planos == null ? "erro interno" : planos;
            } else if (path.equals("/api/streamapp_gerar_pix.php")) {
                // Blocks creation while a test holds gate closed; the boolean result is ignored,
                // so after 10 s the request goes on anyway.
                gate.await(10, TimeUnit.SECONDS);
                JSONObject req = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                created.add(req);
                // Example: ANUAL has produtos id 4, so the reply carries gateway 3 and base +
                // "/checkout?id=P1" for the first request.
                boolean paypal = req.getJSONObject("produtos").getInt("id") == 4;
                // created.size() is read after the add, so the id matches the list endpoint's
                // numbering: the first request gets P1.
                JSONObject r = new JSONObject().put("success", true).put("payment_id", "P" + created.size()).put("gateway", paypal ? 3 : 1);
                body = (paypal ? r.put("approve_url", base + "/checkout?id=P" + created.size()) : r.put("qr_code_base64", qr())).toString();
            } else if (path.equals("/api/streamapp_pagamentos.json")) {
                lists.incrementAndGet();
                JSONArray list = new JSONArray();
                // Lists every payment created so far; e.g. after two creations with paid = {P2},
                // P1 is pending and P2 approved.
                for (int i = 1; i <= created.size(); i++) {
                    list.put(new JSONObject().put("payment_id", "P" + i).put("status", paid.contains("P" + i) ? "approved" : "pending"));
                }
                body = new JSONObject().put("pagamentos", list).toString();
            } else if (path.equals("/api/streamapp_webhook.php")) {
                // The reply is always pending, so only paid can move a payment to approved.
                queries.add(x.getRequestURI().getQuery());
                body = "{\"success\":true,\"consulta\":{\"status\":\"pending\"}}";
            } else {
                code = 404;
                body = "";
            }
        } catch (Exception e) {
            code = 500;
            body = e.toString();
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 sends no body, used for the empty 404 answer; otherwise a fixed length is
        // declared.
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
        x.close();
    }

    /**
     * A blank 120x120 PNG as a data URI; its content does not matter, only that it decodes, so the
     * test can find a drawable on the QR view.
     */
    private static String qr() throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "png", out);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * setup() takes the activity through create, start and resume, with the plan passed as the
     * same plano_json extra PaymentActivity sends.
     */
    private static PixActivity startPix(String plano) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PixActivity.class).putExtra("plano_json", plano);
        return Robolectric.buildActivity(PixActivity.class, i).setup().get();
    }

    @Test
    public void plansListedChosenAndHandedToPix() throws Exception {
        PaymentActivity a = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        LinearLayout container = a.findViewById(R.id.containerPlanos);
        LoginBackend.await(() -> container.getChildCount() == 2);
        // Before any click the first plan is already selected.
        assertEquals("Mensal • 30 dias", text(a, R.id.txtSelecionadoInfo));
        assertEquals(View.GONE, container.getChildAt(1).findViewById(R.id.imgStarPopular).getVisibility());

        // Selecting the second row updates the summary; its value is shown with two decimals.
        container.getChildAt(1).performClick();
        assertEquals("Trimestral • 90 dias", text(a, R.id.txtSelecionadoInfo));
        assertEquals("R$ 79.90", text(a, R.id.txtSelecionadoValor));
        // The start button hands the chosen plan on to PixActivity as JSON.
        a.findViewById(R.id.btnGerar).performClick();
        Intent pix = shadowOf(a).getNextStartedActivity();
        assertEquals(PixActivity.class.getName(), pix.getComponent().getClassName());
        assertEquals("Trimestral", new JSONObject(pix.getStringExtra("plano_json")).getString("nome"));

        a.findViewById(R.id.btnJsonViewer).performClick();
        assertEquals(EpisodesJsonViewerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyOrFailingPlanListSaysSo() throws Exception {
        // An empty list leaves nothing to choose, so the start button must be disabled.
        planos = "[]";
        PaymentActivity empty = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        LoginBackend.await(() -> text(empty, R.id.txtSelecionadoTitulo).equals("Nenhum plano disponível"));
        assertFalse(empty.findViewById(R.id.btnGerar).isEnabled());

        // With a null list the endpoint answers 500, which shows its own message and also keeps
        // the button disabled.
        planos = null;
        PaymentActivity failing = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        LoginBackend.await(() -> text(failing, R.id.txtSelecionadoTitulo).equals("Erro ao carregar planos"));
        assertFalse(failing.findViewById(R.id.btnGerar).isEnabled());
    }

    @Test
    public void pixQrStaysPendingIsRenewedAfterFiveMinutesAndShowsSuccessWhenPaid() throws Exception {
        PixActivity pix = startPix(MENSAL);
        LoginBackend.await(() -> text(pix, R.id.txtStatus).equals("Aguardando pagamento..."));
        assertNotNull(((android.widget.ImageView) pix.findViewById(R.id.imgQR)).getDrawable());
        // The first creation request carries the saved user's name and phone and the plan's value
        // as total.
        JSONObject sent = created.get(0);
        assertEquals("Cliente Demo", sent.getString("nome"));
        assertEquals("5511999990001", sent.getString("whatsapp"));
        assertEquals(29.9, sent.getDouble("total"), 0.001);
        // Right after creation the app asks the webhook about P1 with consultar_mp; the reply
        // keeps the status pending.
        LoginBackend.await(() -> queries.contains("modo=consultar_mp&payment_id=P1"));
        assertEquals("Aguardando pagamento...", text(pix, R.id.txtStatus));

        // Five minutes pass a few seconds at a time, as on a TV: the polls (a thread each, every 2.5 s) don't pile up.
        for (int s = 0; s < 300; s += 5) {
            // 60 steps of 5 s give 300 s of looper time; the real 20 ms sleep lets background
            // threads run between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(20);
        }
        // After five minutes a second creation (P2) must have replaced the expired QR, and the
        // status is still pending.
        LoginBackend.await(() -> created.size() == 2 && text(pix, R.id.txtStatus).equals("Aguardando pagamento..."));
        // From now on the list endpoint reports P2 approved.
        paid.add("P2");
        LoginBackend.await(() -> text(pix, R.id.txtStatus).equals("Pagamento aprovado! Renovando 30 dias..."));
        // The success dialog appears only after this 800 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Mensal", text(dialog, R.id.txtPlanoSucesso));
        // The dialog formats the value with a comma, unlike the plan list's "R$ 79.90".
        assertEquals("R$ 29,90", text(dialog, R.id.txtValorSucesso));
        assertEquals("P2", text(dialog, R.id.txtPaymentIdSucesso));
        // 6,200 ms more (7,000 ms after approval in all) before HomeActivity is started and Pix
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6200));
        assertEquals(HomeActivity.class.getName(), shadowOf(pix).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pix.isFinishing());
    }

    @Test
    public void leavingPixWhileThePaymentIsCreatedStartsNoTimerNorPolling() throws Exception {
        // A closed latch keeps the creation request blocked inside answer until countDown below.
        gate = new CountDownLatch(1);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PixActivity.class).putExtra("plano_json", MENSAL);
        ActivityController<PixActivity> controller = Robolectric.buildActivity(PixActivity.class, i).setup();
        PixActivity pix = controller.get();
        // The activity is destroyed while its creation request is still waiting on the server.
        controller.pause().stop().destroy();
        gate.countDown();
        // The late reply still updates the status text on the destroyed activity.
        LoginBackend.await(() -> text(pix, R.id.txtStatus).equals("Aguardando pagamento..."));
        // 30 steps of 100 ms give 3 s of looper time, more than one 2.5 s poll interval.
        for (int s = 0; s < 30; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The timer never started and the list endpoint was never called.
        assertEquals("--:--", text(pix, R.id.txtTimer));
        assertEquals(0, lists.get());
    }

    @Test
    public void paypalCheckoutCancelAndReturnComeBackToPix() throws Exception {
        PixActivity pix = startPix(ANUAL);
        // The first round cancels the checkout and the second approves it.
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            // Each round waits for a fresh startActivityForResult from Pix.
            LoginBackend.await(() -> shadowOf(pix).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult started = shadowOf(pix).getNextStartedActivityForResult();
            // Both rounds expect P1, so the retry reopens the same payment; any new creation would
            // have been numbered P2.
            assertEquals(base + "/checkout?id=P1", started.intent.getStringExtra("checkout_url"));
            PayPalWebCheckoutActivity checkout = Robolectric.buildActivity(PayPalWebCheckoutActivity.class, started.intent).setup().get();
            // The checkout's WebView is the first child of the content view.
            WebView web = (WebView) ((ViewGroup) checkout.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(base + "/checkout?id=P1", shadowOf(web).getLastLoadedUrl());
            String page = result == Activity.RESULT_OK ? "/thefulltv_paypal_return.php?id=P1" : "/thefulltv_paypal_cancel.php?id=P1";
            // Starting to load the return or cancel page is what finishes the checkout with the
            // matching result code.
            shadowOf(web).getWebViewClient().onPageStarted(web, base + page, null);
            assertTrue(checkout.isFinishing());
            assertEquals(result, shadowOf(checkout).getResultCode());
            // Hands that result back to Pix as the answer to the intent it started.
            shadowOf(pix).receiveResult(started.intent, result, null);
            if (result == Activity.RESULT_CANCELED) {
                assertEquals("Pagamento PayPal não concluído", text(pix, R.id.txtStatus));
                // The action button retries, which starts the checkout again for the second round.
                pix.findViewById(R.id.btnAcaoPagamento).performClick();
            }
        }
        // After RESULT_OK the app checks the payment with consultar_paypal for P1 and, on the
        // pending reply, goes back to waiting.
        assertEquals("Verificando pagamento PayPal...", text(pix, R.id.txtStatus));
        LoginBackend.await(() -> queries.contains("modo=consultar_paypal&payment_id=P1")
                && text(pix, R.id.txtStatus).equals("Aguardando pagamento..."));
    }
}
