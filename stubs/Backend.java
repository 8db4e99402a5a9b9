// Stands in for the app's own backend, the address in the app's `server_base` setting:
//   /api/auth.php   sign-in: accepts the accounts of data/accounts.txt, refuses others, and hands out
//                   the panel stand-in's address as `dns`;
//   /api/teste.php  the free trial, which issues licences: this stand-in always refuses, with the
//                   answer data/trial.txt gives for the device's MAC ("blocked" or "disabled");
//   /api/img/NAME   the images named in data/images.txt, drawn on request; /api/img/jogo/NAME.png
//                   the badge of a team or competition of data/jogos.txt;
//   /api/get_usuario.php  the account of the device whose MAC last signed in at auth.php;
//   /update_profile.php  (at the root, as the app calls it) that account's new name and WhatsApp, kept
//                   while the stand-in runs and answered by get_usuario.php; the settings sent with them
//                   are answered back;
//   /api/tema.php, /api/atualizacao.php  the home's theme and the app's release (data/settings.txt);
//   /api/app/vellenix.apk  (the path release_url names) the release package, data/release.apk: a
//                   placeholder zip that the app only downloads and hands to the installer; 404 without it;
//   /api/top10.php  the ten best-rated movies of data/movies.txt, with the panel's posters;
//   /api/jogos.php  the games of data/jogos.txt, dated from today on the São Paulo clock;
//   /api/home_web.php  the "web" theme's home page: those movies and games as HTML;
//   /api/get_dns.php  the stream host for a device: the panel's address for a MAC that signed in.
//   /api/heartbeat.php  the players' beat (live, movie, series): the MAC's last beat is kept and
//                   the answer says what was recorded and how many beats that MAC has sent.
// Later issues add the backend's other endpoints here.
// Billing.java, installed here, adds the plans and payments (planos.php, streamapp_*, PayPal checkout).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Backend {
    static final ZoneId SP = ZoneId.of("America/Sao_Paulo");
    /** The username that last signed in at auth.php from each MAC (digits only, upper case). */
    static final Map<String, String> macs = new ConcurrentHashMap<>();
    /** The name and WhatsApp that update_profile.php gave each username. */
    static final Map<String, String[]> profiles = new ConcurrentHashMap<>();

    static void install(HttpServer s, String panelUrl) {
        s.createContext("/api/auth.php", Stubs.logged("backend", x -> auth(x, panelUrl)));
        s.createContext("/api/get_usuario.php", Stubs.logged("backend", Backend::user));
        s.createContext("/update_profile.php", Stubs.logged("backend", Backend::updateProfile));
        s.createContext("/api/tema.php", Stubs.logged("backend", x -> Stubs.sendJson(x, Stubs.obj("tema", setting("theme")))));
        s.createContext("/api/atualizacao.php", Stubs.logged("backend", Backend::release));
        s.createContext("/api/top10.php", Stubs.logged("backend", x -> Stubs.sendJson(x, Stubs.obj("enabled", 1, "results", top10(panelUrl)))));
        s.createContext("/api/jogos.php", Stubs.logged("backend", x -> Stubs.sendJson(x, Stubs.obj("jogos", jogos(panelUrl)))));
        s.createContext("/api/home_web.php", Stubs.logged("backend", x -> homeWeb(x, panelUrl)));
        s.createContext("/api/teste.php", Stubs.logged("backend", Backend::trial));
        s.createContext("/api/img/", Stubs.logged("backend", Backend::image));
        Billing.install(s);
        s.createContext("/api/get_dns.php", Stubs.logged("backend", x -> dns(x, panelUrl)));
        s.createContext("/api/heartbeat.php", Stubs.logged("backend", Backend::heartbeat));
        s.createContext("/", Stubs.logged("backend", Backend::releaseFile));
    }

    // Form: username, password, mac, and dns_selected on the second call that reports the chosen DNS.
    static void auth(HttpExchange x, String panelUrl) throws IOException {
        Map<String, String> p = Stubs.params(x);
        String[] a = Stubs.account(p.get("username"), p.get("password"));
        if (a == null) {
            Stubs.sendJson(x, Stubs.obj("status", "error", "message", "Usuário ou senha inválidos"));
            return;
        }
        macs.put(mac(p.get("mac")), a[0]);
        Stubs.sendJson(x, Stubs.obj("status", "ok", "message", "Acesso liberado", "username", a[0],
                "dns", panelUrl, "nome_cliente", a[2], "whatsapp", a[3], "vencimento", a[4]));
    }

    // Form: mac, nome, whatsapp. trial.txt: mac | status | message; the row "*" is for any other MAC.
    static void trial(HttpExchange x) throws IOException {
        String mac = Stubs.params(x).getOrDefault("mac", "").trim();
        String[] answer = null;
        for (String[] r : Stubs.rows("trial.txt")) {
            if (r[0].equalsIgnoreCase(mac)) { answer = r; break; }
            if (r[0].equals("*") && answer == null) answer = r;
        }
        if (answer == null) answer = new String[] {"*", "disabled", "Teste indisponível"};
        Stubs.sendJson(x, Stubs.obj("status", answer[1], "message", answer[2]));
    }

    static String mac(String mac) {
        return mac == null ? "" : mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
    }

    // Form: mac (AABBCCDDEEFF); the account that last signed in from it.
    static void user(HttpExchange x) throws IOException {
        String[] a = device(Stubs.params(x).get("mac"));
        if (a == null) {
            Stubs.sendJson(x, Stubs.obj("status", "error", "message", "Dispositivo não encontrado"));
            return;
        }
        Stubs.sendJson(x, Stubs.obj("status", "ok", "username", a[0], "nome_cliente", a[2], "whatsapp", a[3], "vencimento", a[4]));
    }

    /** The row of accounts.txt that last signed in from the MAC, with the name and WhatsApp it saved since; or null. */
    static String[] device(String mac) throws IOException {
        String name = macs.get(mac(mac));
        for (String[] a : Stubs.rows("accounts.txt")) {
            if (!a[0].equals(name)) continue;
            String[] p = profiles.get(a[0]);
            if (p != null) { a[2] = p[0]; a[3] = p[1]; }
            return a;
        }
        return null;
    }

    // Form: mac (AABBCCDDEEFF), nome_cliente, whatsapp and the settings (show_channel_quality, autoplay,
    // fullscreen, adult_block_enabled as 1/0; app_lang, app_timezone, theme_mode, theme_manual). The
    // device's account takes the name and WhatsApp; data is the account with every field sent.
    static void updateProfile(HttpExchange x) throws IOException {
        Map<String, String> p = Stubs.params(x);
        String[] a = device(p.get("mac"));
        if (a == null) {
            Stubs.sendJson(x, Stubs.obj("status", "error", "message", "Dispositivo não encontrado"));
            return;
        }
        String nome = p.getOrDefault("nome_cliente", a[2]).trim(), whatsapp = p.getOrDefault("whatsapp", a[3]).trim();
        profiles.put(a[0], new String[] {nome, whatsapp});
        Map<String, Object> data = Stubs.obj("username", a[0], "vencimento", a[4]);
        data.putAll(p);
        data.remove("mac");
        data.put("nome_cliente", nome);
        data.put("whatsapp", whatsapp);
        Stubs.sendJson(x, Stubs.obj("status", "ok", "message", "Perfil atualizado", "data", data));
    }

    // Form: mac. ok with the panel's address as dns for a device that signed in at auth.php, else not ok.
    static void dns(HttpExchange x, String panelUrl) throws IOException {
        boolean known = macs.containsKey(mac(Stubs.params(x).get("mac")));
        Stubs.sendJson(x, known ? Stubs.obj("ok", true, "dns", panelUrl) : Stubs.obj("ok", false));
    }

    /** The last beat of each MAC (digits only, upper case) and how many it has sent. */
    static final Map<String, Map<String, String>> beats = new ConcurrentHashMap<>();
    static final Map<String, Integer> beatCount = new ConcurrentHashMap<>();

    // Form: mac, content_type, content_title, content_logo, content_url, position_ms, duration_ms,
    // is_playing, app_screen, app_version.
    static void heartbeat(HttpExchange x) throws IOException {
        Map<String, String> p = Stubs.params(x);
        String mac = mac(p.get("mac"));
        if (mac.isEmpty()) {
            Stubs.sendJson(x, Stubs.obj("status", "error", "message", "mac obrigatório"));
            return;
        }
        beats.put(mac, p);
        int n = beatCount.merge(mac, 1, Integer::sum);
        Stubs.sendJson(x, Stubs.obj("status", "ok", "mac", mac, "content_type", p.getOrDefault("content_type", ""),
                "content_title", p.getOrDefault("content_title", ""), "is_playing", "1".equals(p.get("is_playing")), "beats", n,
                "at", LocalDateTime.now(SP).toString()));
    }

    // settings.txt: key | value
    static String setting(String key) throws IOException {
        for (String[] r : Stubs.rows("settings.txt")) if (r[0].equals(key)) return r[1];
        return "";
    }

    // Query: versao, the app's version code. The release when it is newer, else {}.
    static void release(HttpExchange x) throws IOException {
        int code = Integer.parseInt(setting("release_code"));
        String versao = Stubs.params(x).getOrDefault("versao", "0");
        if (code <= Integer.parseInt(versao.matches("\\d+") ? versao : "0")) {
            Stubs.sendJson(x, Stubs.obj());
            return;
        }
        String url = setting("release_url");
        if (url.startsWith("/")) url = "http://" + x.getRequestHeaders().getFirst("Host") + url;
        Stubs.sendJson(x, Stubs.obj("versionCode", code, "versionName", setting("release_name"), "url", url, "mensagem", setting("release_message")));
    }

    // The release package at the path release_url names; anything else, or no data/release.apk, is 404.
    static void releaseFile(HttpExchange x) throws IOException {
        Path apk = Stubs.data.resolve("release.apk");
        if (!x.getRequestURI().getPath().equals(setting("release_url")) || !Files.exists(apk)) {
            Stubs.notFound(x);
            return;
        }
        Stubs.send(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
    }

    // movies.txt: id | category | name | year | rating | extension. The title is the name without
    // its year, which the app looks up in its catalogue for the movie to play.
    static List<Object> top10(String panelUrl) throws IOException {
        List<String[]> movies = new ArrayList<>(Stubs.rows("movies.txt"));
        movies.sort(Comparator.comparing((String[] r) -> Double.parseDouble(r[4])).reversed());
        List<Object> out = new ArrayList<>();
        for (String[] r : movies.subList(0, Math.min(10, movies.size()))) {
            out.add(Stubs.obj("title", r[2], "logo", panelUrl + "/img/movie/" + r[0] + ".jpg", "url", ""));
        }
        return out;
    }

    // jogos.txt: start | competition | team 1 | team 2 | status | channels
    static List<Object> jogos(String panelUrl) throws IOException {
        LocalDateTime now = LocalDateTime.now(SP);
        List<String[]> live = Stubs.rows("live.txt");
        List<Object> out = new ArrayList<>();
        for (String[] r : Stubs.rows("jogos.txt")) {
            String[] start = r[0].split("\\s+");
            LocalDateTime at = start[0].startsWith("now") ? now.plusMinutes(Long.parseLong(start[0].substring(3).replace("+", "")))
                : now.toLocalDate().plusDays(Long.parseLong(start[0])).atTime(LocalTime.parse(start[1]));
            long days = at.toLocalDate().toEpochDay() - now.toLocalDate().toEpochDay();
            String dia = days == 0 ? "hoje" : days == 1 ? "amanhã" : days == -1 ? "ontem" : at.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            List<Object> canais = new ArrayList<>();
            for (String nome : r[5].split(",")) {
                String logo = "";
                for (String[] l : live) if (l[2].equals(nome.trim())) logo = panelUrl + "/img/live/" + l[0] + ".png";
                canais.add(Stubs.obj("nome", nome.trim(), "imgUrl", logo));
            }
            out.add(Stubs.obj("competicao", r[1], "time1", r[2], "time2", r[3], "horario", at.format(DateTimeFormatter.ofPattern("HH:mm")),
                "dataJogo", dia, "status", r[4], "imgCompeticaoUrl", badge(r[1]), "imgTime1Url", badge(r[2]), "imgTime2Url", badge(r[3]),
                "canais", canais));
        }
        return out;
    }

    static String badge(String name) {
        return "/api/img/jogo/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20") + ".png";
    }

    static void homeWeb(HttpExchange x, String panelUrl) throws IOException {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Início</title></head>"
            + "<body style=\"background:#0d1b2a;color:#fff;font-family:sans-serif\"><h1>Top 10 Filmes</h1><ol>");
        for (Object o : top10(panelUrl)) b.append("<li>").append(Panel.xml((String) ((Map<?, ?>) o).get("title"))).append("</li>");
        b.append("</ol><h1>Jogos</h1><ul>");
        for (Object o : jogos(panelUrl)) {
            Map<?, ?> j = (Map<?, ?>) o;
            b.append("<li>").append(Panel.xml(j.get("time1") + " x " + j.get("time2") + " (" + j.get("competicao") + ") "
                + j.get("dataJogo") + " " + j.get("horario") + " - " + j.get("status"))).append("</li>");
        }
        Stubs.send(x, 200, "text/html; charset=utf-8", b.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    // images.txt: name | width | height | colour | colour | pattern
    static void image(HttpExchange x) throws IOException {
        String name = x.getRequestURI().getPath().substring("/api/img/".length());
        if (name.startsWith("jogo/") && name.endsWith(".png")) {
            String team = name.substring(5, name.length() - 4);
            for (String[] r : Stubs.rows("jogos.txt")) {
                if (List.of(r[1], r[2], r[3]).contains(team)) {
                    int hue = Math.floorMod(team.hashCode(), 360);
                    String c1 = String.format("#%06x", java.awt.Color.HSBtoRGB(hue / 360f, 0.7f, 0.9f) & 0xFFFFFF);
                    Media.sendImage(x, name, 160, 160, c1, "#ffffff", "blocks");
                    return;
                }
            }
        }
        for (String[] r : Stubs.rows("images.txt")) {
            if (r[0].equals(name)) {
                Media.sendImage(x, name, Integer.parseInt(r[1]), Integer.parseInt(r[2]), r[3], r[4], r[5]);
                return;
            }
        }
        Stubs.notFound(x);
    }
}
