// Stands in for the backend's billing (part of the backend stand-in, on its port; Backend.install
// installs it). It is not a payment system: it never charges and nothing marks a payment paid.
//   /api/planos.php               the plans of data/planos.txt;
//   /api/streamapp_gerar_pix.php  POST JSON {nome, email, cpf, whatsapp, mac, device_id, produtos: the
//                                 plan, total}: creates a payment with a new id for that plan, with the
//                                 plan's gateway: 0-2 a Pix QR code (a drawn placeholder), 3 PayPal (the
//                                 checkout page below as approve_url);
//   /api/streamapp_pagamentos.json  every payment created since the start, each "pending";
//   /api/streamapp_webhook.php    modo=consultar_mp (gateway 1) or consultar_paypal (gateway 3) and
//                                 payment_id: that payment's status, "pending";
//   /api/paypal_checkout.php?payment_id=ID  a plain checkout page with links to the return page
//                                 (thefulltv_paypal_return.php) and the cancel page (thefulltv_paypal_cancel.php).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Billing {
    /** The payments created, by id: plan row, gateway, customer name, creation time. */
    static final Map<String, String[]> payments = new ConcurrentHashMap<>();
    static final AtomicInteger next = new AtomicInteger(1);

    static void install(HttpServer s) {
        s.createContext("/api/planos.php", Stubs.logged("backend", x -> Stubs.sendJson(x, plans())));
        s.createContext("/api/streamapp_gerar_pix.php", Stubs.logged("backend", Billing::create));
        s.createContext("/api/streamapp_pagamentos.json", Stubs.logged("backend", Billing::list));
        s.createContext("/api/streamapp_webhook.php", Stubs.logged("backend", Billing::query));
        s.createContext("/api/paypal_checkout.php", Stubs.logged("backend", Billing::checkout));
        s.createContext("/api/thefulltv_paypal_return.php", Stubs.logged("backend", x -> page(x, "Pagamento enviado",
            "Volte ao aplicativo: ele confirma o pagamento assim que o PayPal o aprovar.")));
        s.createContext("/api/thefulltv_paypal_cancel.php", Stubs.logged("backend", x -> page(x, "Pagamento cancelado",
            "Nada foi cobrado. Volte ao aplicativo para tentar de novo.")));
    }

    // planos.txt: id | name | days | price | gateway
    static List<Object> plans() throws IOException {
        List<Object> out = new ArrayList<>();
        for (String[] r : Stubs.rows("planos.txt")) {
            out.add(Stubs.obj("id", Integer.parseInt(r[0]), "nome", r[1], "dias", Integer.parseInt(r[2]), "valor", Double.parseDouble(r[3])));
        }
        return out;
    }

    /** The first plain value of a key in a JSON text, from the index given on. */
    static String field(String json, String key, int from) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)").matcher(json);
        if (from < 0 || !m.find(from)) return "";
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    static void create(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String plan = field(body, "id", body.indexOf("\"produtos\""));
        String[] row = null;
        for (String[] r : Stubs.rows("planos.txt")) if (r[0].equals(plan)) row = r;
        if (row == null) {
            Stubs.sendJson(x, Stubs.obj("success", false, "error", "Plano inválido", "detalhes", "produtos.id=" + plan));
            return;
        }
        int gateway = Integer.parseInt(row[4]);
        String id = (gateway == 3 ? "PP" : "PX") + Instant.now().getEpochSecond() + String.format("%03d", next.getAndIncrement());
        payments.put(id, new String[] {row[0], row[1], row[3], row[4], field(body, "nome", 0), Instant.now().toString()});
        System.err.println("billing: payment " + id + " (pending), plan " + row[1] + ", gateway " + gateway + ", customer \""
            + field(body, "nome", 0) + "\", whatsapp \"" + field(body, "whatsapp", 0) + "\", mac \"" + field(body, "mac", 0) + "\"");
        if (gateway == 3) {
            String approve = "http://" + x.getRequestHeaders().getFirst("Host") + "/api/paypal_checkout.php?payment_id=" + id;
            Stubs.sendJson(x, Stubs.obj("success", true, "payment_id", id, "gateway", gateway, "approve_url", approve));
        } else {
            String qr = Base64.getEncoder().encodeToString(Media.draw(id + ".png", 240, 240, "#000000", "#ffffff", "blocks"));
            Stubs.sendJson(x, Stubs.obj("success", true, "payment_id", id, "gateway", gateway, "qr_code_base64", "data:image/png;base64," + qr));
        }
    }

    static void list(HttpExchange x) throws IOException {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, String[]> e : payments.entrySet()) {
            String[] p = e.getValue();
            out.add(Stubs.obj("payment_id", e.getKey(), "status", "pending", "gateway", Integer.parseInt(p[3]), "plano", p[1],
                "valor", Double.parseDouble(p[2]), "nome", p[4], "criado_em", p[5]));
        }
        Stubs.sendJson(x, Stubs.obj("pagamentos", out));
    }

    static void query(HttpExchange x) throws IOException {
        Map<String, String> q = Stubs.params(x);
        String[] p = payments.get(q.getOrDefault("payment_id", ""));
        String wanted = "consultar_mp".equals(q.get("modo")) ? "1" : "consultar_paypal".equals(q.get("modo")) ? "3" : null;
        if (p == null || !p[3].equals(wanted)) {
            Stubs.sendJson(x, Stubs.obj("success", false, "error", p == null ? "Pagamento não encontrado" : "Modo inválido"));
            return;
        }
        Stubs.sendJson(x, Stubs.obj("success", true, "consulta", Stubs.obj("payment_id", q.get("payment_id"), "status", "pending")));
    }

    static void checkout(HttpExchange x) throws IOException {
        String id = Stubs.params(x).getOrDefault("payment_id", "");
        String[] p = payments.get(id);
        if (p == null || !p[3].equals("3")) {
            Stubs.notFound(x);
            return;
        }
        page(x, "PayPal (stand-in)", "Plano " + Panel.xml(p[1]) + ": R$ " + p[2] + ". Nenhum valor é cobrado aqui.</p>"
            + "<p><a href=\"/api/thefulltv_paypal_return.php?payment_id=" + id + "\">Continuar</a></p>"
            + "<p><a href=\"/api/thefulltv_paypal_cancel.php?payment_id=" + id + "\">Cancelar</a>");
    }

    static void page(HttpExchange x, String title, String html) throws IOException {
        Stubs.send(x, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
            + "</title></head><body><h1>" + title + "</h1><p>" + html + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
