// Stands in for the public hosts that the app's code names as literals: api.themoviedb.org,
// image.tmdb.org and epg-api.example. One HTTPS listener on port 443 of a loopback address serves
// them all (the host's hosts file gives the three names that address), with the test certificate
// that host/start makes for those names. It tells them apart by the Host header. Paths no job
// needs yet answer 404; later issues add theirs here.
//   epg-api.example     /epg?channel=NAME: the guide of one live channel (epg below);
//   api.themoviedb.org  /3/search/movie and /3/search/tv (query, an optional year in it), /3/movie/ID:
//                       the entries of data/tmdb.txt, with the title, year and grade of the panel's
//                       movies.txt or series.txt row; any non-empty api_key is taken;
//   image.tmdb.org      /t/p/SIZE/pID.jpg (poster) and /t/p/SIZE/bID.jpg (backdrop), drawn from the title.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class PublicHosts {
    /** Starts the listener on port 443 of ip, or of the first free one of 127.0.0.2-254 for "auto"; returns the address. */
    static String start(String ip, Path keystore, String pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, pass.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = null;
        for (int i = 2; s == null; i++) {
            String at = ip.equals("auto") ? "127.0.0." + i : ip;
            try {
                s = HttpsServer.create(new InetSocketAddress(at, 443), 50);
                ip = at;
            } catch (BindException e) {
                if (!ip.equals("auto") || i >= 254) throw e;
            }
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/", Stubs.logged("public-hosts", PublicHosts::handle));
        s.start();
        return ip;
    }

    static void handle(HttpExchange x) throws IOException {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        if (host.equals("api.themoviedb.org") || host.equals("image.tmdb.org")) {
            tmdb(x, host);
            return;
        }
        if (host.equals("epg-api.example") && x.getRequestURI().getPath().equals("/epg")) {
            epg(x);
            return;
        }
        byte[] body = ("{\"status_code\":34,\"status_message\":\"" + host + x.getRequestURI().getPath()
            + ": not served by the stand-in yet\"}").getBytes(StandardCharsets.UTF_8);
        Stubs.send(x, 404, "application/json", body);
    }

    // ---------- TMDB (data/tmdb.txt joined to movies.txt and series.txt) ----------

    static void tmdb(HttpExchange x, String host) throws IOException {
        String path = x.getRequestURI().getPath();
        if (host.equals("image.tmdb.org")) {
            // /t/p/w500/p810421.jpg: the width from the size, a poster 2:3, a backdrop 16:9.
            String[] seg = path.split("/");
            String[] e = seg.length == 5 && seg[1].equals("t") && seg[2].equals("p") && seg[4].matches("[pb]\\d+\\.jpg")
                ? tmdbEntry(null, seg[4].substring(1, seg[4].length() - 4)) : null;
            if (e == null) { Stubs.notFound(x); return; }
            int w = seg[3].matches("w\\d+") ? Math.min(Integer.parseInt(seg[3].substring(1)), 1280) : 780;
            boolean poster = seg[4].startsWith("p");
            int hue = Math.floorMod(e[4].hashCode(), 360);
            String c1 = String.format("#%06x", java.awt.Color.HSBtoRGB(hue / 360f, 0.6f, 0.85f) & 0xFFFFFF);
            String c2 = String.format("#%06x", java.awt.Color.HSBtoRGB(hue / 360f, 0.6f, 0.2f) & 0xFFFFFF);
            Media.sendImage(x, seg[4], w, poster ? w * 3 / 2 : w * 9 / 16, c1, c2, poster ? "gradient" : "blocks");
            return;
        }
        Map<String, String> p = Stubs.params(x);
        if (p.getOrDefault("api_key", "").isBlank()) {
            Stubs.send(x, 401, "application/json", Stubs.json(Stubs.obj("status_code", 7,
                "status_message", "Invalid API key: You must be granted a valid key.", "success", false)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/3/search/movie") || path.equals("/3/search/tv")) {
            String kind = path.endsWith("movie") ? "movie" : "tv";
            List<Object> results = new ArrayList<>();
            for (String[] t : Stubs.rows("tmdb.txt")) {
                String[] e = t[0].equals(kind) ? tmdbEntry(kind, t[2]) : null;
                if (e != null && matches(p.getOrDefault("query", ""), e)) results.add(tmdbJson(e));
            }
            Stubs.sendJson(x, Stubs.obj("page", 1, "results", results, "total_pages", 1, "total_results", results.size()));
            return;
        }
        String[] e = path.matches("/3/movie/\\d+") ? tmdbEntry("movie", path.substring("/3/movie/".length())) : null;
        if (e == null) {
            Stubs.send(x, 404, "application/json", Stubs.json(Stubs.obj("status_code", 34,
                "status_message", "The resource you requested could not be found.", "success", false)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Stubs.sendJson(x, tmdbJson(e));
    }

    /** The entry with that TMDB id (and kind, unless null): kind, panel id, TMDB id, overview, title, year, grade. */
    static String[] tmdbEntry(String kind, String id) throws IOException {
        for (String[] t : Stubs.rows("tmdb.txt")) {
            if (!t[2].equals(id) || (kind != null && !t[0].equals(kind))) continue;
            for (String[] r : Stubs.rows(t[0].equals("movie") ? "movies.txt" : "series.txt")) {
                if (r[0].equals(t[1])) return new String[] {t[0], t[1], t[2], t[3].isEmpty() && r.length > 5 ? r[5] : t[3], r[2], r[3], r[4]};
            }
        }
        return null;
    }

    /** Every word of the query is a word of the title; a year in it (2022, or "(2022)") must be the entry's. */
    static boolean matches(String query, String[] e) {
        List<String> title = Arrays.asList(words(e[4]));
        boolean any = false;
        for (String w : words(query)) {
            if (w.matches("(19|20)\\d\\d") && !title.contains(w)) {
                if (!w.equals(e[5])) return false;
            } else if (!title.contains(w)) {
                return false;
            }
            any = true;
        }
        return any;
    }

    static String[] words(String s) {
        String n = Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return n.replaceAll("[^a-z0-9]+", " ").trim().split(" ");
    }

    static Map<String, Object> tmdbJson(String[] e) {
        boolean movie = e[0].equals("movie");
        Map<String, Object> m = Stubs.obj("id", Long.parseLong(e[2]), movie ? "title" : "name", e[4],
            movie ? "original_title" : "original_name", e[4], "overview", e[3],
            "poster_path", "/p" + e[2] + ".jpg", "backdrop_path", "/b" + e[2] + ".jpg",
            "vote_average", Double.parseDouble(e[6]), movie ? "release_date" : "first_air_date", e[5] + "-01-01",
            "original_language", "pt");
        return m;
    }

    // epg-api.example/epg?channel=NAME: the live channel of live.txt whose name or EPG channel id is
    // NAME, both compared without case, accents, punctuation, spaces and a quality tag (HD, FHD, SD,
    // UHD, 4K), else the only one whose name begins with NAME (3 letters or more). Its epg.txt rows
    // are laid out as the panel's epg.php lays them out (repeating from midnight UTC of the day
    // before), 6 hours back to 30 hours ahead of the request. Answers {"channel": name, "items":
    // [{title, description, start, end}]}, times in epoch seconds; an unknown channel gets 404 with
    // no items.
    static void epg(HttpExchange x) throws IOException {
        String asked = channelKey(Stubs.params(x).getOrDefault("channel", ""));
        String[] channel = null;
        List<String[]> starting = new ArrayList<>();
        for (String[] r : Stubs.rows("live.txt")) {
            if (asked.isEmpty()) break;
            if (asked.equals(channelKey(r[2])) || asked.equals(channelKey(r[3]))) {
                channel = r;
                break;
            }
            if (asked.length() >= 3 && channelKey(r[2]).startsWith(asked)) starting.add(r);
        }
        if (channel == null && starting.size() == 1) channel = starting.get(0);
        List<Object> items = new ArrayList<>();
        if (channel != null) {
            String id = channel[3];
            List<String[]> shows = Stubs.rows("epg.txt").stream().filter(r -> r[0].equals(id)).toList();
            long now = Instant.now().getEpochSecond(), from = now - 6 * 3600, to = now + 30 * 3600;
            long t = LocalDate.now(ZoneOffset.UTC).minusDays(1).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
            for (int i = 0; !shows.isEmpty() && t < to; i = (i + 1) % shows.size()) {
                String[] show = shows.get(i);
                long end = t + Long.parseLong(show[1]) * 60;
                if (end > from) items.add(Stubs.obj("title", show[2], "description", show[3], "start", t, "end", end));
                t = end;
            }
        }
        byte[] body = Stubs.json(Stubs.obj("channel", channel == null ? "" : channel[2], "items", items)).getBytes(StandardCharsets.UTF_8);
        Stubs.send(x, channel == null ? 404 : 200, "application/json; charset=utf-8", body);
    }

    static String channelKey(String s) {
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        return n.replaceAll("\\b(fhd|uhd|hd|sd|4k)\\b", " ").replaceAll("[^a-z0-9]", "");
    }
}
