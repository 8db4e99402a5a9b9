/*
 * A loopback HTTP server that stands in for the app's login backend. It records every form the
 * auth and trial endpoints receive so tests can inspect them. On construction it starts the server
 * and writes its address into the "iptv" preferences as server_base, so screens built afterwards
 * send their requests here. Handlers run on server threads while tests read the recorded forms
 * from their own thread. Tests use await to run the main looper until an asynchronous result
 * appears, and close() to stop the server.
 */
package com.vellenix.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * In-test backend and panel on one loopback port, set as the "iptv" server_base. auth.php accepts
 * only USER/PASS and hands out this server as the panel dns; player_api.php checks the same
 * account; teste.php refuses ("blocked") a request that carries a name and a WhatsApp number.
 */
final class LoginBackend implements AutoCloseable {
    /**
     * Only this username and password pair passes, both at auth.php (form body) and at
     * player_api.php (query string).
     */
    static final String USER = "ana";
    static final String PASS = "s3nha";

    final HttpServer server;
    final String base;
    /**
     * Thread-safe lists, because handlers add to them on the server's threads while the test
     * thread reads them.
     */
    final List<Map<String, String>> authForms = new CopyOnWriteArrayList<>();
    final List<Map<String, String>> trialForms = new CopyOnWriteArrayList<>();

    LoginBackend() throws IOException {
        // Port 0 makes the OS pick a free port, so parallel or repeated tests never clash; base is
        // built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/api/auth.php", x -> {
            Map<String, String> f = parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            authForms.add(f);
            boolean ok = USER.equals(f.get("username")) && PASS.equals(f.get("password"));
            // On success, the dns list holds this same server, so the app's follow-up
            // player_api.php call also comes back here.
            send(x, ok ? "{\"status\":\"ok\",\"dns\":[\"" + base + "/\"],\"nome_cliente\":\"Ana\","
                    + "\"whatsapp\":\"+55 (11) 98765-4321\",\"vencimento\":\"2030-12-31\"}" : "{\"status\":\"erro\"}");
        });
        server.createContext("/player_api.php", x -> {
            Map<String, String> q = parse(x.getRequestURI().getRawQuery());
            boolean ok = USER.equals(q.get("username")) && PASS.equals(q.get("password"));
            send(x, "{\"user_info\":{\"auth\":" + (ok ? 1 : 0) + "}}");
        });
        server.createContext("/api/teste.php", x -> {
            Map<String, String> f = parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            trialForms.add(f);
            // Nonempty nome and whatsapp plus a mac key that is present (even if empty) make the
            // form complete, answered "blocked". Anything else gets "error".
            boolean complete = !f.getOrDefault("nome", "").isEmpty() && !f.getOrDefault("whatsapp", "").isEmpty() && f.containsKey("mac");
            send(x, "{\"status\":\"" + (complete ? "blocked" : "error") + "\"}");
        });
        // Any path under /api/img/ answers the body "img" with status 200.
        server.createContext("/api/img/", x -> send(x, "img"));
        server.start();
        // commit() writes synchronously, so the activity created right after reads this base.
        RuntimeEnvironment.getApplication().getSharedPreferences("iptv", 0).edit().putString("server_base", base).commit();
    }

    /**
     * Decodes an application/x-www-form-urlencoded string; null gives an empty map. Pairs with no
     * '=' or an empty key are dropped, and a repeated key keeps its last value, e.g.
     * "a=1&b&=x&a=2" gives {a=2}.
     */
    private static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : (s == null ? "" : s).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange x, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // The exact byte length (not char count) is sent as Content-Length, so multi-byte UTF-8
        // bodies are framed correctly.
        x.sendResponseHeaders(200, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    /** Runs the main looper (letting its clock pass) until cond holds, for at most 10 s. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // idleFor advances the paused looper's virtual clock, so delayed posts run. The real
            // sleep gives the server and the app's worker threads time to respond.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
