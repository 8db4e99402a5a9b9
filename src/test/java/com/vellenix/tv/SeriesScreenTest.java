/*
 * These tests drive the series list, SeriesDetailsActivity and SeriesPlayerActivity against a
 * local HttpServer that acts as both the backend and the panel. setUp saves a session and one
 * series row. The handler answer serves categories, episode info for series 77, the DNS lookup and
 * heartbeats, and records each heartbeat form in a list the tests read. The screens load data off
 * the main thread, so tests poll with await, which idles the main looper between short sleeps, and
 * passTime advances looper time in small steps. Two tests start their own servers to control when
 * the DNS lookup answers and to hold an episode stream that never sends data.
 */
package com.vellenix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Series screen, series details and the series player. The in-test server is the backend and the
 * panel: get_dns.php hands out this server under another host name (localhost), so the player's
 * rewritten URLs differ from the panel's; get_series_info serves series 77 (two episodes in
 * season 1, one in season 2); heartbeat.php records its forms.
 */
@RunWith(RobolectricTestRunner.class)
public class SeriesScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * The session points at panel. dns names the same port as localhost, so a URL the player has
     * rewritten to the looked-up host can be told apart from the panel's.
     */
    private String panel;
    private String dns;
    /**
     * Filled by answer with each URL-decoded heartbeat form, in arrival order.
     */
    private final List<String> heartbeats = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for both base
        // addresses.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        panel = "http://127.0.0.1:" + server.getAddress().getPort();
        dns = "http://localhost:" + server.getAddress().getPort();
        // server_base and host both point here, so backend calls such as get_dns and heartbeat and
        // panel catalogue calls reach the same handler.
        app.getSharedPreferences("iptv", 0).edit().putString("server_base", panel).putString("host", panel)
                .putString("user", "demo").putString("pass", "demo123").commit();
        // The saved MAC is the one answer requires for get_dns.php, matched against the whole
        // decoded form mac=aa:bb:cc:dd:ee:ff.
        new UserDB(app).salvar("aa:bb:cc:dd:ee:ff", panel, "demo", "demo123", "31/12/2099", "Cliente Demo", "");
        ContentValues v = new ContentValues();
        v.put("serie", "Hospital Central");
        v.put("series_id", "77");
        v.put("category", "Séries Drama");
        v.put("poster", "");
        // One series under Séries Drama, so the category list gains exactly one real category and
        // that category's grid holds one item.
        new IPTVDb(app).getWritableDatabase().insert("series", null, v);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Routes by path for get_dns and heartbeat, and by query string for the catalogue actions;
     * anything unmatched gets 404 with no body.
     */
    private void answer(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        // String.valueOf turns a missing query into the text null, so the contains checks below
        // never see a null.
        String query = String.valueOf(x.getRequestURI().getQuery());
        // The whole body is decoded, so the MAC is compared with its colons rather than
        // percent-encoded.
        String form = URLDecoder.decode(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8");
        String body = null;
        if (path.equals("/api/get_dns.php") && form.equals("mac=aa:bb:cc:dd:ee:ff")) {
            // dns is sent with a trailing slash; the tests still expect rewritten URLs such as dns
            // + /series/..., with a single slash.
            body = "{\"ok\":true,\"dns\":\"" + dns + "/\"}";
        } else if (path.equals("/api/heartbeat.php")) {
            heartbeats.add(form);
            body = "{}";
        } else if (query.contains("action=get_series_categories")) {
            body = "[{\"category_name\":\"Séries Drama\"}]";
        } else if (query.contains("action=get_series_info&series_id=77")) {
            // Season 1 holds episodes 701 and 702, and season 2 holds 703; the ids become the file
            // names in the series URLs.
            body = "{\"episodes\":{\"1\":[" + ep(701, 1, 1) + "," + ep(702, 1, 2) + "],\"2\":[" + ep(703, 2, 1) + "]}}";
        }
        byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 means no body, so the 404 answers write an empty array.
        x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    /**
     * The id is sent as a quoted string, while season and episode_num are JSON numbers.
     */
    private static String ep(int id, int season, int episode) {
        return "{\"id\":\"" + id + "\",\"season\":" + season + ",\"episode_num\":" + episode
                + ",\"title\":\"Episódio " + episode + "\",\"container_extension\":\"mp4\"}";
    }

    /**
     * Checks cond every 20 ms and runs queued main-looper tasks each round, so results posted by
     * background threads take effect; fails after 10 s of wall time.
     */
    private static void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The texts of an episode card (title, action, badge). */
    private static String card(SeriesDetailsActivity d, int i) {
        StringBuilder sb = new StringBuilder();
        texts(d.episodesContainer.getChildAt(i), sb);
        return sb.toString().trim();
    }

    /**
     * Depth-first, so texts come in on-screen order, each followed by a space that card trims at
     * the end; for example, E01 and Assistir give "E01 Assistir".
     */
    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /**
     * Opens details by series name and category, then waits until the season the screen opens on
     * shows the expected number of episode cards.
     */
    private SeriesDetailsActivity details(int cards) throws InterruptedException {
        Intent i = new Intent(app, SeriesDetailsActivity.class).putExtra("serie", "Hospital Central").putExtra("category", "Séries Drama");
        SeriesDetailsActivity d = Robolectric.buildActivity(SeriesDetailsActivity.class, i).setup().get();
        await(() -> d.episodesContainer.getChildCount() == cards);
        return d;
    }

    @Test
    public void seriesScreenListsCategoriesOpensASeriesAndItsButtonsOpenTheirPlaces() throws Exception {
        SeriesActivity s = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        ListView cats = s.findViewById(R.id.listCategorias);
        GridView grid = s.findViewById(R.id.gridSeries);
        // Three rows: Favoritos, Continuar assistindo and the one category from the server.
        await(() -> cats.getCount() == 3);
        assertTrue(cats.getAdapter().getItem(0).toString().contains("Favoritos"));
        assertTrue(cats.getAdapter().getItem(1).toString().startsWith("Continuar assistindo"));
        // Position 2 is Séries Drama; a null view is enough for the list's click listener.
        cats.performItemClick(null, 2, 2);
        await(() -> grid.getCount() == 1);
        grid.performItemClick(null, 0, 0);
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(SeriesDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("77", next.getStringExtra("series_id"));
        // Opening a series adds it to continue-watching, written off the main thread, hence the
        // wait.
        await(() -> new IPTVRepo(app).listContinueWatchingSeries().size() == 1);

        s.findViewById(R.id.btnUpdateHome).performClick();
        // btnUpdateHome must start M3UCacheService, and it must be the first service this screen
        // starts.
        assertEquals(M3UCacheService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        s.findViewById(R.id.btnConfigHome).performClick();
        assertEquals(ConfigActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailsShowSeasonsAndEpisodesFromThePanelAndPlayTheSeason() throws Exception {
        // Series 77 has two seasons, and the screen opens on season 1 with its two episodes.
        SeriesDetailsActivity d = details(2);
        assertEquals(2, d.seasonContainer.getChildCount());
        // Season labels are T plus two digits, so season 2 reads T02.
        assertEquals("T02", ((TextView) d.seasonContainer.getChildAt(1)).getText().toString());
        // Card 0 shows the episode label and its action, with no badge before anything is watched.
        assertEquals("E01 Assistir", card(d, 0));
        // Clicking the second card plays the whole season: the playlist holds season 1's two URLs
        // in order, built from the panel host, user and password, and index 1 selects 702, whose
        // number is 2.
        d.episodesContainer.getChildAt(1).performClick();
        Intent play = shadowOf(d).getNextStartedActivity();
        assertEquals(SeriesPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(List.of(panel + "/series/demo/demo123/701.mp4", panel + "/series/demo/demo123/702.mp4"),
                play.getStringArrayListExtra("playlist"));
        assertEquals(1, play.getIntExtra("index", -1));
        assertEquals(2, play.getIntExtra("episode", -1));

        // The heart button saves the series as a favourite; it must be the first one listed.
        d.btnFavHeartSerie.performClick();
        assertEquals("Hospital Central", new IPTVRepo(app).listFavoriteSeries().get(0).getNome());
    }

    @Test
    public void playerResumesOnTheRewrittenHostMarksWatchedAndDetailsShowIt() throws Exception {
        // The resume position is keyed by the rewritten dns URL, not the panel one, so finding
        // 4000 ms shows the player rewrote the host before reading the saved position.
        String e1 = dns + "/series/demo/demo123/701.mp4";
        app.getSharedPreferences("series_cache", 0).edit().putLong("series_pos_" + e1, 4000L).commit();
        ActivityController<SeriesPlayerActivity> c = player(1, panel + "/series/demo/demo123/701.mp4", panel + "/series/demo/demo123/702.mp4");
        SeriesPlayerActivity p = c.get();
        assertEquals(e1, p.currentPlayingUrl);
        assertEquals(4000L, p.player.getCurrentPosition());
        // Advances 2.5 s of looper time so the player's heartbeat can fire, then waits for the
        // server to record it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        await(() -> !heartbeats.isEmpty());
        assertTrue(heartbeats.get(0).contains("content_type=series&content_title=Hospital Central"));

        // Forward moves to the next playlist entry, also played on the rewritten host.
        p.findViewById(R.id.btnForward).performClick();
        await(() -> !p.currentPlayingUrl.equals(e1));
        assertEquals(dns + "/series/demo/demo123/702.mp4", p.currentPlayingUrl);
        // The season 1 player is torn down before the season 2 player starts, so only one player
        // runs at a time.
        c.pause().stop().destroy();
        // Then the one episode of season 2: season 1 keeps its own last played episode.
        player(2, panel + "/series/demo/demo123/703.mp4").pause().stop().destroy();

        // Details now open on season 2, the last one played, showing its one card. Selecting
        // season 1 must show 701 as watched and 702 with the continue action.
        SeriesDetailsActivity d = details(1);
        d.seasonContainer.getChildAt(0).performClick();
        await(() -> d.episodesContainer.getChildCount() == 2 && card(d, 1).contains("CONTINUAR"));
        assertEquals("E01 Assistir ASSISTIDO", card(d, 0));
    }

    /**
     * Starts the player with the given season's URLs, the series name and episode 1, then waits
     * until it has chosen a URL to play, which the tests take to mean the host lookup ended.
     */
    private ActivityController<SeriesPlayerActivity> player(int season, String... urls) throws InterruptedException {
        Intent i = new Intent(app, SeriesPlayerActivity.class).putStringArrayListExtra("playlist", new ArrayList<>(List.of(urls)))
                .putExtra("serie_name", "Hospital Central").putExtra("season", season).putExtra("episode", 1);
        ActivityController<SeriesPlayerActivity> c = Robolectric.buildActivity(SeriesPlayerActivity.class, i).setup();
        await(() -> !c.get().currentPlayingUrl.isEmpty());
        return c;
    }

    @Test
    public void playerLooksTheHostUpOffTheUiThread() throws Exception {
        // lookup holds the get_dns.php answer for up to 3 s; answered records when that answer is
        // sent.
        CountDownLatch lookup = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/api/get_dns.php", x -> {
            try {
                // If the latch times out, the answer is still sent, so the handler cannot block
                // forever.
                lookup.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            answered.set(true);
            byte[] b = ("{\"ok\":true,\"dns\":\"" + dns + "\"}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        backend.start();
        try {
            // Only server_base changes; host stays on the main server, so the panel URL must be
            // rewritten to the dns this handler returns.
            app.getSharedPreferences("iptv", 0).edit().putString("server_base", "http://127.0.0.1:" + backend.getAddress().getPort()).commit();
            Intent i = new Intent(app, SeriesPlayerActivity.class)
                    .putStringArrayListExtra("playlist", new ArrayList<>(List.of(panel + "/series/demo/demo123/701.mp4")));
            SeriesPlayerActivity p = Robolectric.buildActivity(SeriesPlayerActivity.class, i).setup().get();
            // The screen is up while get_dns.php has not answered; the episode then plays on its host.
            assertFalse(answered.get());
            lookup.countDown();
            await(() -> (dns + "/series/demo/demo123/701.mp4").equals(p.currentPlayingUrl));
        } finally {
            // Counting down again releases the handler if an assertion failed earlier; a second
            // countDown does nothing.
            lookup.countDown();
            backend.stop(0);
        }
    }

    @Test
    public void playerPausesWhileTheAppIsLeftAndReloadsAStalledEpisodeWhereItWas() throws Exception {
        // loads counts stream requests and beats counts heartbeats; done keeps every stream
        // request open until the test ends.
        AtomicInteger loads = new AtomicInteger();
        AtomicInteger beats = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        // A cached pool lets a held stream request and the other calls be served at once; without
        // an executor the server handles exchanges on its one dispatcher thread.
        ExecutorService pool = Executors.newCachedThreadPool();
        HttpServer own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // create has already bound the port, so base can be read before start.
        String base = "http://127.0.0.1:" + own.getAddress().getPort();
        own.setExecutor(pool);
        // Backend and panel in one, whose episode sends nothing: the player keeps buffering it.
        own.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            x.getRequestBody().readAllBytes();
            if (path.startsWith("/series/")) {
                loads.incrementAndGet();
                try {
                    // No response headers are ever sent, so the player keeps buffering; each
                    // stream request is held for up to 30 s or until done.
                    done.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                x.close();
                return;
            }
            if (path.equals("/api/heartbeat.php")) beats.incrementAndGet();
            // get_dns returns this same server, so the rewritten episode URL equals the original
            // one.
            byte[] b = (path.equals("/api/get_dns.php") ? "{\"ok\":true,\"dns\":\"" + base + "\"}" : "{}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        own.start();
        try {
            app.getSharedPreferences("iptv", 0).edit().putString("server_base", base).commit();
            String e1 = base + "/series/demo/demo123/701.mp4";
            // 5000 ms is saved under e1, which stays the same after rewriting.
            app.getSharedPreferences("series_cache", 0).edit().putLong("series_pos_" + e1, 5000L).commit();
            ActivityController<SeriesPlayerActivity> c = player(1, e1);
            SeriesPlayerActivity p = c.get();
            // The first stream request shows that playback has started buffering.
            await(() -> loads.get() == 1);

            // Leaving the app pauses the episode and its heartbeats; the paused time is no stall.
            c.pause().stop();
            assertFalse(p.player.getPlayWhenReady());
            // Lets heartbeats already in flight arrive before the count is taken.
            Thread.sleep(300);
            int sent = beats.get();
            // 20 s in the background exceeds the 12 s stall limit; no new beats and no second load
            // show that paused time is not counted.
            passTime(20_000);
            assertEquals(sent, beats.get());
            assertEquals(1, loads.get());

            // Back, it plays on; still buffering 12 s later, it is loaded again where it was.
            c.restart().resume();
            assertTrue(p.player.getPlayWhenReady());
            // After returning, 3 s is still under the limit, so there is one load. Then heartbeats
            // resume, the stall limit passes, and the episode is loaded again from the saved 5000
            // ms.
            passTime(3_000);
            assertEquals(1, loads.get());
            LoginBackend.await(() -> beats.get() > sent);
            LoginBackend.await(() -> loads.get() == 2);
            assertEquals(5000L, p.player.getCurrentPosition());
        } finally {
            // Releases every held stream request before stopping the server and its pool.
            done.countDown();
            own.stop(0);
            pool.shutdown();
        }
    }

    /** Lets ms pass on the main looper's clock, a tenth of a second at a time. */
    private static void passTime(long ms) throws InterruptedException {
        // Each 100 ms step also sleeps 20 ms of real time so background threads can post their
        // results; 20 000 ms is 200 steps, about 4 s of wall time.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
