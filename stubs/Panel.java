// Stands in for an Xtream-Codes-style IPTV panel, the address that auth.php hands out as `dns`:
//   player_api.php  no action: the account probe (user_info.auth 1 for an account of accounts.txt,
//                   else 0); get_live_categories, get_vod_categories, get_series_categories;
//                   get_live_streams, get_vod_streams, get_series (all, or one category by
//                   category_id or cat_id; 0 means all; empty for an account whose lists are
//                   "m3u"; 503 for one whose lists are "down", and so is get.php); get_series_info (seasons and episodes);
//   get.php         the M3U playlist (type m3u_plus or m3u, output ts, mpegts or m3u8);
//   epg.php         the XMLTV guide of the live channels, laid out around the current time;
//   /live/U/P/ID.ts (or .m3u8), /movie/U/P/ID.EXT, /series/U/P/ID.EXT: the streams the players ask for
//                   (a live .ts is an hour long and comes as it plays, a few kilobytes a second, or
//                   is a short clip where live.txt gives its seconds);
//   /img/KIND/ID.EXT: channel logos, posters and covers.
// Data: accounts.txt, categories.txt, live.txt, movies.txt, series.txt, episodes.txt, epg.txt.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Panel {
    static void install(HttpServer s, String url) {
        s.createContext("/player_api.php", Stubs.logged("panel", x -> api(x, url)));
        s.createContext("/get.php", Stubs.logged("panel", x -> playlist(x, url)));
        s.createContext("/epg.php", Stubs.logged("panel", x -> epg(x, url)));
        s.createContext("/img/", Stubs.logged("panel", Panel::image));
        for (String kind : new String[] {"/live/", "/movie/", "/series/"}) s.createContext(kind, Stubs.logged("panel", Panel::stream));
        s.createContext("/", Stubs.logged("panel", Stubs::notFound));
    }

    static void api(HttpExchange x, String url) throws IOException {
        Map<String, String> p = Stubs.params(x);
        String[] a = Stubs.account(p.get("username"), p.get("password"));
        if (a == null) {
            Stubs.sendJson(x, Stubs.obj("user_info", Stubs.obj("auth", 0)));
            return;
        }
        String cat = p.getOrDefault("category_id", p.getOrDefault("cat_id", "0"));
        String action = p.getOrDefault("action", "");
        boolean m3uOnly = a[6].equals("m3u");
        if (a[6].equals("down") && !action.isEmpty()) {
            Stubs.send(x, 503, "text/plain", new byte[0]);
            return;
        }
        switch (action) {
            case "" -> Stubs.sendJson(x, login(a, url));
            case "get_live_categories" -> Stubs.sendJson(x, categories("live"));
            case "get_vod_categories" -> Stubs.sendJson(x, categories("vod"));
            case "get_series_categories" -> Stubs.sendJson(x, categories("series"));
            case "get_live_streams" -> Stubs.sendJson(x, m3uOnly ? List.of() : live(url, cat));
            case "get_vod_streams" -> Stubs.sendJson(x, m3uOnly ? List.of() : movies(url, cat));
            case "get_series" -> Stubs.sendJson(x, m3uOnly ? List.of() : series(url, cat));
            case "get_series_info" -> Stubs.sendJson(x, seriesInfo(url, p.getOrDefault("series_id", "")));
            default -> Stubs.sendJson(x, List.of());
        }
    }

    static Map<String, Object> login(String[] a, String url) {
        long exp = LocalDate.parse(a[4], DateTimeFormatter.ofPattern("dd/MM/yyyy")).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        long now = Instant.now().getEpochSecond();
        return Stubs.obj(
            "user_info", Stubs.obj("username", a[0], "password", a[1], "message", "", "auth", 1,
                "status", exp > now ? "Active" : "Expired", "exp_date", String.valueOf(exp), "is_trial", "0",
                "active_cons", "0", "max_connections", a[5], "allowed_output_formats", List.of("m3u8", "ts")),
            "server_info", Stubs.obj("url", "127.0.0.1", "port", url.substring(url.lastIndexOf(':') + 1),
                "server_protocol", "http", "timezone", "UTC", "timestamp_now", now,
                "time_now", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(now))));
    }

    // categories.txt: kind (live, vod or series) | id | name
    static List<Object> categories(String kind) throws IOException {
        List<Object> out = new ArrayList<>();
        for (String[] c : Stubs.rows("categories.txt")) if (c[0].equals(kind)) out.add(Stubs.obj("category_id", c[1], "category_name", c[2], "parent_id", 0));
        return out;
    }

    static Map<String, String> categoryNames(String kind) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        for (String[] c : Stubs.rows("categories.txt")) if (c[0].equals(kind)) m.put(c[1], c[2]);
        return m;
    }

    static boolean in(String cat, String wanted) {
        return wanted.isEmpty() || wanted.equals("0") || wanted.equals(cat);
    }

    // live.txt: id | category | name | epg channel id | "off" for a channel whose stream fails, or stream seconds (optional)
    static List<Object> live(String url, String cat) throws IOException {
        List<Object> out = new ArrayList<>();
        for (String[] r : Stubs.rows("live.txt")) {
            if (!in(r[1], cat)) continue;
            // tv_archive is always 0 in this stub, so no channel offers catch-up, unlike a real
            // panel, which sets it to 1 for channels it keeps an archive of.
            out.add(Stubs.obj("num", out.size() + 1, "name", r[2], "stream_type", "live", "stream_id", Integer.parseInt(r[0]),
                "stream_icon", url + "/img/live/" + r[0] + ".png", "epg_channel_id", r[3], "category_id", r[1],
                "category_ids", List.of(Integer.parseInt(r[1])), "tv_archive", 0, "direct_source", ""));
        }
        return out;
    }

    // movies.txt: id | category | name | year | rating | container extension | "none" for no poster
    static List<Object> movies(String url, String cat) throws IOException {
        List<Object> out = new ArrayList<>();
        for (String[] r : Stubs.rows("movies.txt")) {
            if (!in(r[1], cat)) continue;
            out.add(Stubs.obj("num", out.size() + 1, "name", r[2] + " (" + r[3] + ")", "stream_type", "movie",
                "stream_id", Integer.parseInt(r[0]), "stream_icon", r.length > 6 && r[6].equals("none") ? "" : url + "/img/movie/" + r[0] + ".jpg", "rating", r[4],
                "category_id", r[1], "category_ids", List.of(Integer.parseInt(r[1])), "container_extension", r[5], "direct_source", ""));
        }
        return out;
    }

    // series.txt: id | category | name | year | rating | plot
    static List<Object> series(String url, String cat) throws IOException {
        List<Object> out = new ArrayList<>();
        for (String[] r : Stubs.rows("series.txt")) {
            if (!in(r[1], cat)) continue;
            out.add(seriesEntry(url, r, out.size() + 1));
        }
        return out;
    }

    static Map<String, Object> seriesEntry(String url, String[] r, int num) {
        return Stubs.obj("num", num, "name", r[2] + " (" + r[3] + ")", "series_id", Integer.parseInt(r[0]),
            "cover", url + "/img/series/" + r[0] + ".jpg", "plot", r[5], "releaseDate", r[3] + "-01-01", "rating", r[4],
            "category_id", r[1], "category_ids", List.of(Integer.parseInt(r[1])));
    }

    // episodes.txt: id | series id | season | episode | title | container extension
    static Object seriesInfo(String url, String id) throws IOException {
        for (String[] r : Stubs.rows("series.txt")) {
            if (!r[0].equals(id)) continue;
            Map<String, List<Object>> bySeason = new LinkedHashMap<>();
            for (String[] e : Stubs.rows("episodes.txt")) {
                if (!e[1].equals(id)) continue;
                bySeason.computeIfAbsent(e[2], k -> new ArrayList<>()).add(Stubs.obj("id", e[0], "episode_num", Integer.parseInt(e[3]),
                    "title", r[2] + " - S" + pad(e[2]) + "E" + pad(e[3]) + " - " + e[4], "container_extension", e[5],
                    "season", Integer.parseInt(e[2]), "info", Stubs.obj("movie_image", url + "/img/series/" + id + ".jpg"), "direct_source", ""));
            }
            List<Object> seasons = new ArrayList<>();
            for (Map.Entry<String, List<Object>> s : bySeason.entrySet()) {
                seasons.add(Stubs.obj("season_number", Integer.parseInt(s.getKey()), "name", "Temporada " + s.getKey(), "episode_count", s.getValue().size()));
            }
            return Stubs.obj("seasons", seasons, "info", seriesEntry(url, r, 1), "episodes", bySeason);
        }
        return List.of();
    }

    static String pad(String n) {
        return n.length() < 2 ? "0" + n : n;
    }

    static void playlist(HttpExchange x, String url) throws IOException {
        Map<String, String> p = Stubs.params(x);
        String[] a = Stubs.account(p.get("username"), p.get("password"));
        if (a == null) {
            Stubs.send(x, 401, "text/plain", new byte[0]);
            return;
        }
        if (a[6].equals("down")) {
            Stubs.send(x, 503, "text/plain", new byte[0]);
            return;
        }
        boolean plus = !"m3u".equals(p.get("type"));
        String out = p.getOrDefault("output", "ts");
        String liveExt = out.equals("m3u8") || out.equals("hls") ? "m3u8" : "ts";
        String creds = a[0] + "/" + a[1] + "/";
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        Map<String, String> cats = categoryNames("live");
        for (String[] r : Stubs.rows("live.txt")) {
            entry(b, plus, r[3], r[2], url + "/img/live/" + r[0] + ".png", cats.get(r[1]), url + "/live/" + creds + r[0] + "." + liveExt);
        }
        cats = categoryNames("vod");
        for (String[] r : Stubs.rows("movies.txt")) {
            entry(b, plus, "", r[2] + " (" + r[3] + ")", r.length > 6 && r[6].equals("none") ? "" : url + "/img/movie/" + r[0] + ".jpg", cats.get(r[1]), url + "/movie/" + creds + r[0] + "." + r[5]);
        }
        cats = categoryNames("series");
        Map<String, String[]> series = new LinkedHashMap<>();
        for (String[] r : Stubs.rows("series.txt")) series.put(r[0], r);
        for (String[] e : Stubs.rows("episodes.txt")) {
            String[] s = series.get(e[1]);
            if (s == null) continue;
            entry(b, plus, "", s[2] + " S" + pad(e[2]) + "E" + pad(e[3]), url + "/img/series/" + s[0] + ".jpg", cats.get(s[1]),
                url + "/series/" + creds + e[0] + "." + e[5]);
        }
        Stubs.send(x, 200, "audio/x-mpegurl; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void entry(StringBuilder b, boolean plus, String id, String name, String logo, String group, String link) {
        b.append("#EXTINF:-1");
        if (plus) {
            b.append(" tvg-id=\"").append(id).append("\" tvg-name=\"").append(name).append("\" tvg-logo=\"").append(logo)
                .append("\" group-title=\"").append(group == null ? "" : group).append('"');
        }
        b.append(',').append(name).append('\n').append(link).append('\n');
    }

    // epg.txt: epg channel id | minutes | title | description. Each channel's rows repeat one after
    // another from midnight UTC of the day before; the guide covers 6 hours back to 30 hours ahead.
    static void epg(HttpExchange x, String url) throws IOException {
        Map<String, String> p = Stubs.params(x);
        if (Stubs.account(p.get("username"), p.get("password")) == null) {
            Stubs.send(x, 401, "text/plain", new byte[0]);
            return;
        }
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss +0000").withZone(ZoneOffset.UTC);
        long now = Instant.now().getEpochSecond(), from = now - 6 * 3600, to = now + 30 * 3600;
        long start0 = LocalDate.now(ZoneOffset.UTC).minusDays(1).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        List<String[]> shows = Stubs.rows("epg.txt");
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"panel stand-in\">\n");
        StringBuilder progs = new StringBuilder();
        java.util.Set<String> listed = new java.util.HashSet<>();
        for (String[] r : Stubs.rows("live.txt")) {
            String ch = r[3];
            List<String[]> mine = shows.stream().filter(s -> s[0].equals(ch)).toList();
            // A guide lists each channel id once (under the first channel's name), as XMLTV does.
            if (ch.isEmpty() || mine.isEmpty() || !listed.add(ch)) continue;
            b.append("  <channel id=\"").append(xml(ch)).append("\"><display-name>").append(xml(r[2]))
                .append("</display-name><icon src=\"").append(url).append("/img/live/").append(r[0]).append(".png\"/></channel>\n");
            long t = start0;
            for (int i = 0; t < to; i = (i + 1) % mine.size()) {
                String[] s = mine.get(i);
                long end = t + Long.parseLong(s[1]) * 60;
                if (end > from) {
                    progs.append("  <programme start=\"").append(fmt.format(Instant.ofEpochSecond(t))).append("\" stop=\"")
                        .append(fmt.format(Instant.ofEpochSecond(end))).append("\" channel=\"").append(xml(ch)).append("\"><title>")
                        .append(xml(s[2])).append("</title><desc>").append(xml(s[3])).append("</desc></programme>\n");
                }
                t = end;
            }
        }
        b.append(progs).append("</tv>\n");
        Stubs.send(x, 200, "application/xml; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // /KIND/USER/PASS/ID.EXT: the account must match and the id be one of KIND's data.
    static void stream(HttpExchange x) throws IOException {
        String[] seg = x.getRequestURI().getPath().split("/");
        if (seg.length != 5 || !seg[4].contains(".")) { Stubs.notFound(x); return; }
        if (Stubs.account(seg[2], seg[3]) == null) { Stubs.send(x, 401, "text/plain", new byte[0]); return; }
        String id = seg[4].substring(0, seg[4].lastIndexOf('.')), ext = seg[4].substring(seg[4].lastIndexOf('.') + 1);
        String file = seg[1].equals("live") ? "live.txt" : seg[1].equals("movie") ? "movies.txt" : "episodes.txt";
        String[] row = Stubs.rows(file).stream().filter(r -> r[0].equals(id)).findFirst().orElse(null);
        if (row == null) { Stubs.notFound(x); return; }
        // A channel marked off in live.txt is listed, but its stream is off the air: 503.
        if (file.equals("live.txt") && row.length > 4 && row[4].equals("off")) {
            Stubs.send(x, 503, "text/plain", new byte[0]);
            return;
        }
        if (ext.equals("m3u8")) {
            String list = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:8\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:8.0,\n" + id + ".ts?segment=0\n#EXT-X-ENDLIST\n";
            Stubs.send(x, 200, "application/vnd.apple.mpegurl", list.getBytes(StandardCharsets.UTF_8));
            return;
        }
        // A live channel's .ts comes as it plays, unless live.txt gives it a clip's seconds; the one
        // segment of its .m3u8 is eight seconds.
        boolean clip = seg[1].equals("live") && row.length > 4 && !row[4].isEmpty();
        if (seg[1].equals("live") && !clip && x.getRequestURI().getQuery() == null) Media.sendLive(x, "video/mp2t");
        else Media.sendRange(x, "video/mp2t", Media.ts(clip ? Integer.parseInt(row[4]) : 8));
    }

    // /img/live/ID.png, /img/movie/ID.jpg, /img/series/ID.jpg: drawn from the item's name.
    static void image(HttpExchange x) throws IOException {
        String[] seg = x.getRequestURI().getPath().split("/");
        if (seg.length != 4 || !seg[3].contains(".")) { Stubs.notFound(x); return; }
        String id = seg[3].substring(0, seg[3].lastIndexOf('.'));
        String file = seg[2].equals("live") ? "live.txt" : seg[2].equals("movie") ? "movies.txt" : seg[2].equals("series") ? "series.txt" : null;
        String[] row = file == null ? null : Stubs.rows(file).stream().filter(r -> r[0].equals(id)).findFirst().orElse(null);
        if (row == null) { Stubs.notFound(x); return; }
        int hue = Math.floorMod(row[2].hashCode(), 360);
        String c1 = String.format("#%06x", java.awt.Color.HSBtoRGB(hue / 360f, 0.7f, 0.8f) & 0xFFFFFF);
        String c2 = String.format("#%06x", java.awt.Color.HSBtoRGB(hue / 360f, 0.7f, 0.25f) & 0xFFFFFF);
        boolean logo = file.equals("live.txt");
        Media.sendImage(x, row[2] + seg[3], logo ? 200 : 300, logo ? 200 : 450, c1, c2, logo ? "blocks" : "gradient");
    }
}
