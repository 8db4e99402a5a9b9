/*
 * Runs PlayerActivityTv against an HttpServer on a free local port. setUp points the app's
 * server_base preference and the saved user at that server and seeds six channels, three in each
 * of two categories. Tests launch the player through start, which also redirects EPG lookups to
 * the server. They then send remote keys through key and advance the main looper with pass while
 * the real network threads run. Assertions read the played URI, the banner texts, and the requests
 * and heartbeats the server recorded.
 */
package com.vellenix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.vellenix.tv.LoginBackend.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * The live player (PlayerActivityTv) started as the home starts it. An in-test server stands for
 * the panel's streams (ids of `broken` answer 404), the backend's heartbeat and the EPG API
 * (two programmes, the first on now, for any channel).
 */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Every request path in arrival order. The server's threads append while the test reads, hence
     * the copy-on-write lists.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Decoded form fields of each heartbeat POST, in arrival order.
     */
    private final List<Map<String, String>> beats = new CopyOnWriteArrayList<>();
    private final String broken = "999";

    @Before
    public void setUp() throws Exception {
        // Aligns Robolectric's clock with the real time the EPG handler uses for now, so its first
        // programme counts as on now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app.getSharedPreferences("iptv", 0).edit().putString("server_base", base).commit();
        // The saved user points at the same base, so the heartbeats the tests wait for reach this
        // server.
        new UserDB(app).salvar("aa:bb:cc:dd:ee:ff", base, "demo", "demo123", "31/12/2099", "Cliente Demo", "");
        SQLiteDatabase db = new IPTVDb(app).getWritableDatabase();
        insert(db, "Canal Economia", "101", "Notícias");
        insert(db, "Jornal 24 Horas", "102", "Notícias");
        insert(db, "Notícias Brasil", "103", "Notícias");
        insert(db, "Esporte Total HD", "201", "Esportes");
        insert(db, "Esporte Total SD", "202", "Esportes");
        // The broken channel sits in Esportes, giving that category three channels, as the side
        // browser test expects.
        insert(db, "Sinal Quebrado", broken, "Esportes");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void insert(SQLiteDatabase db, String name, String id, String cat) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("url", url(id));
        v.put("category", cat);
        v.put("live_id", id);
        db.insert("live", null, v);
    }

    private String url(String id) {
        return base + "/live/" + id + ".ts";
    }

    /**
     * Each path is logged before it is handled, so retries are counted even when they get 404. Any
     * exception becomes a 500 instead of leaving the exchange unanswered.
     */
    private void answer(HttpExchange x) throws java.io.IOException {
        String path = x.getRequestURI().getPath();
        requests.add(path);
        int code = 200;
        String body = "";
        try {
            if (path.equals("/api/heartbeat.php")) {
                Map<String, String> form = new HashMap<>();
                // Splits the urlencoded body on & and then on the first =; a key with no = maps to
                // an empty string.
                for (String kv : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] p = kv.split("=", 2);
                    form.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
                }
                beats.add(form);
                body = "{\"status\":\"ok\"}";
            } else if (path.equals("/epg")) {
                // The raw query is taken to be only channel=<name>. The decoded name prefixes both
                // titles, as in Jornal 24 Horas Agora.
                String canal = URLDecoder.decode(x.getRequestURI().getRawQuery().replace("channel=", ""), "UTF-8");
                long now = System.currentTimeMillis() / 1000;
                // Times are in seconds: the first item runs from now-600 to now+1200, so it is on
                // now; the second follows until now+3000.
                body = new JSONObject().put("items", new JSONArray()
                        .put(new JSONObject().put("title", canal + " Agora").put("start", now - 600).put("end", now + 1200))
                        .put(new JSONObject().put("title", canal + " Depois").put("start", now + 1200).put("end", now + 3000))).toString();
            } else if (path.startsWith("/live/") && !path.contains(broken)) {
                x.getResponseHeaders().set("Content-Type", "video/mp2t");
                body = "stream";
            } else {
                code = 404;
            }
        } catch (Exception e) {
            code = 500;
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer that no body follows, which the empty 404 and 500
        // replies need; 0 would mean a chunked body.
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
        x.close();
    }

    private PlayerActivityTv start(Intent extras) {
        // Key-driven focus needs non-touch mode, as on a TV remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Intent i = new Intent(app, PlayerActivityTv.class).putExtras(extras);
        PlayerActivityTv tv = Robolectric.buildActivity(PlayerActivityTv.class, i).setup().get();
        // EPG lookups go to this server only from this call on, which comes after setup.
        tv.setNODE_EPG_BASE(base);
        return tv;
    }

    private PlayerActivityTv start(String id, String nome) {
        return start(new Intent().putExtra("url", url(id)).putExtra("canal_nome", nome).putExtra("canal_logo", ""));
    }

    /** A remote key to the window that has the focus, as the TV box sends it. */
    private static void key(PlayerActivityTv tv, int code) throws InterruptedException {
        View decor = tv.getWindow().getDecorView();
        ViewRootImpl root = decor.getViewRootImpl();
        // Grants window focus when missing, since the view root routes keys to the focused window.
        if (!decor.hasWindowFocus()) ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Gives 300 ms of looper time after each key press, so the zap or list update it causes
        // can run.
        pass(300);
    }

    /**
     * Advances in whole 100 ms steps, rounding up: 300 gives 3 steps, 50 gives 1. A 15 ms real
     * sleep per step lets the server and player threads progress.
     */
    private static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(15);
        }
    }

    /**
     * Returns an empty string instead of null when there is no player, item or local
     * configuration, so awaits can compare with equals.
     */
    private static String playing(PlayerActivityTv tv) {
        MediaItem item = tv.playerView.getPlayer() == null ? null : tv.playerView.getPlayer().getCurrentMediaItem();
        return item == null || item.localConfiguration == null ? "" : item.localConfiguration.uri.toString();
    }

    private static String text(PlayerActivityTv tv, int id) {
        return ((TextView) tv.findViewById(id)).getText().toString();
    }

    @Test
    public void playsTheChannelZapsToItsNeighboursWithTheBannerAndBeatsTheBackend() throws Exception {
        PlayerActivityTv tv = start("102", "Jornal 24 Horas");
        await(() -> playing(tv).equals(url("102")));
        await(() -> text(tv, R.id.txtEpgAgora).contains("Jornal 24 Horas Agora"));
        assertTrue(text(tv, R.id.txtEpgProximo).contains("Jornal 24 Horas Depois"));
        assertEquals(View.VISIBLE, tv.findViewById(R.id.infoBanner).getVisibility());
        await(() -> beats.stream().anyMatch(f -> url("102").equals(f.get("content_url"))));
        Map<String, String> beat = beats.get(0);
        // Colons and case are dropped before comparing, so either MAC format passes.
        assertEquals("AABBCCDDEEFF", beat.get("mac").replace(":", "").toUpperCase());
        assertEquals("live", beat.get("content_type"));

        // The side browser holds the channel's category (by name): Canal Economia, Jornal, Notícias Brasil.
        await(() -> tv.getCanaisListaLive().size() == 3);
        // Sorted by name, the list is Canal Economia, Jornal, Notícias Brasil. Up from Jornal
        // gives Notícias Brasil, Channel Up wraps to Canal Economia, and Down wraps back to
        // Notícias Brasil.
        key(tv, KeyEvent.KEYCODE_DPAD_UP);
        await(() -> playing(tv).equals(url("103")));
        assertEquals("Notícias Brasil", text(tv, R.id.txtCanalNome));
        key(tv, KeyEvent.KEYCODE_CHANNEL_UP);
        await(() -> playing(tv).equals(url("101")));
        key(tv, KeyEvent.KEYCODE_DPAD_DOWN);
        await(() -> playing(tv).equals(url("103")));
        await(() -> beats.stream().anyMatch(f -> url("103").equals(f.get("content_url"))));
    }

    @Test
    public void sideBrowserListsCategoriesChannelsAndTheFocusedChannelsGuide() throws Exception {
        PlayerActivityTv tv = start("102", "Jornal 24 Horas");
        await(() -> tv.getCanaisListaLive().size() == 3);
        key(tv, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(tv.getListVisible());
        assertEquals(List.of("Notícias", "Esportes"), tv.getCategoriasListaReal());
        // Position 1 is the playing channel, Jornal 24 Horas, the middle of the three.
        assertEquals(1, tv.liveListCanais.getSelectedItemPosition());
        key(tv, KeyEvent.KEYCODE_DPAD_DOWN);
        // The guide of the channel focused last (the list may still hold the one before).
        await(() -> tv.liveListEpg.getCount() == 2 && tv.getEpgListaLateral().get(0).getTitle().endsWith("Brasil Agora"));

        // Left returns to the categories and Down moves to Esportes, whose list starts with
        // Esporte Total HD. Right and Enter then play it and close the browser.
        key(tv, KeyEvent.KEYCODE_DPAD_LEFT);
        key(tv, KeyEvent.KEYCODE_DPAD_DOWN);
        await(() -> tv.getCanaisListaLive().size() == 3 && "Esportes".equals(tv.getCanaisListaLive().get(0).getCategoria()));
        key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(tv, KeyEvent.KEYCODE_ENTER);
        await(() -> playing(tv).equals(url("201")));
        assertTrue(!tv.getListVisible());

        key(tv, KeyEvent.KEYCODE_DPAD_LEFT);
        // The search ignores case and category: it finds both Esporte Total channels but not Sinal
        // Quebrado.
        tv.liveSearchInput.setText("esporte total");
        await(() -> tv.getCanaisListaLive().size() == 2);
        assertEquals("Esporte Total HD", tv.getCanaisListaLive().get(0).getNome());
    }

    @Test
    public void aFailingStreamReconnects() throws Exception {
        PlayerActivityTv tv = start(broken, "Sinal Quebrado");
        await(() -> "Reconectando...".equals(text(tv, R.id.txtLoadingCenter))
                && tv.findViewById(R.id.loadingCenter).getVisibility() == View.VISIBLE);
        // Counts broken-id requests once the reconnect text shows, then waits for a higher count
        // as proof of a fresh attempt.
        int first = (int) requests.stream().filter(p -> p.contains(broken)).count();
        await(() -> requests.stream().filter(p -> p.contains(broken)).count() > first);
    }

    @Test
    public void qualityAndPlaylistModeChangeWhatPlays() throws Exception {
        PlayerActivityTv tv = start("201", "Esporte Total HD");
        await(() -> playing(tv).equals(url("201")));
        key(tv, KeyEvent.KEYCODE_MENU);
        // Collects popup views whose text contains SD and clicks the first; choosing SD switches
        // to the sibling channel Esporte Total SD.
        View sd = new ArrayList<View>() {{ tv.getQualityPopup().getContentView().findViewsWithText(this, "SD", View.FIND_VIEWS_WITH_TEXT); }}.get(0);
        sd.performClick();
        await(() -> playing(tv).equals(url("202")));
        assertEquals("SD", tv.getCurrentQuality());
        assertEquals("Esporte Total SD", tv.getCanalNomeAtual());
        tv.finish();

        // Playlist mode: the whole list by name, across categories, instead of the category's.
        PlayerActivityTv pl = start(new Intent().putExtra("url", url("101")).putExtra("canal_nome", "Canal Economia")
                .putExtra("play_list_enabled", true));
        // More than three URLs proves the playlist spans categories. By name, Up from Canal
        // Economia lands on Esporte Total HD.
        await(() -> playing(pl).equals(url("101")) && pl.getPlayListUrls().size() > 3);
        key(pl, KeyEvent.KEYCODE_DPAD_UP);
        await(() -> playing(pl).equals(url("201")));
    }
}
