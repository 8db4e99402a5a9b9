// Stands in for the public hosts that the app's code names as literals: api.themoviedb.org,
// image.tmdb.org and epg-api.example. One HTTPS listener on port 443 of a loopback address serves
// them all (the host's hosts file gives the three names that address), with the test certificate
// that host/start makes for those names. It tells them apart by the Host header. Served so far:
//   epg-api.example /epg?channel=NAME   the guide of one live channel (epg below);
// every other path answers 404; later issues add theirs here.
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
import java.util.List;
import java.util.Locale;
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
        if (host.equals("epg-api.example") && x.getRequestURI().getPath().equals("/epg")) {
            epg(x);
            return;
        }
        byte[] body = ("{\"status_code\":34,\"status_message\":\"" + host + x.getRequestURI().getPath()
            + ": not served by the stand-in yet\"}").getBytes(StandardCharsets.UTF_8);
        Stubs.send(x, 404, "application/json", body);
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
