/*
 * Drives the kids screens under Robolectric. A seeded catalogue is browsed from KidsActivity's
 * forward into KidsContentActivity, checking category counts, paging, search and which activity
 * each grid item opens. KidsLivePlayerActivity is then run against a local HttpServer to check two
 * things: its retry limit on an unplayable stream, and its reload after the activity is stopped
 * and resumed. Each player test stops its server in finally, so a failed assertion does not leave
 * the port bound.
 */
package com.vellenix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.vellenix.tv.LoginBackend.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The kids section (KidsActivity, KidsContentActivity) and the kids live player. */
@RunWith(RobolectricTestRunner.class)
public class KidsScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Inserts one row from alternating column and value pairs, so kv must have an even length; an
     * odd count would read past the array at kv[i + 1].
     */
    private static void row(SQLiteDatabase db, String table, String... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) v.put(kv[i], kv[i + 1]);
        db.insert(table, null, v);
    }

    private static List<String> labels(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    /**
     * getNextStartedActivity consumes the oldest started Intent, so each click is expected to
     * start exactly one activity.
     */
    private static Intent open(KidsContentActivity kids, GridView grid, int pos) {
        grid.performItemClick(null, pos, pos);
        return shadowOf(kids).getNextStartedActivity();
    }

    @Test
    public void kidsSectionListsPagesSearchesAndOpensMoviesSeriesAndChannels() throws Exception {
        SQLiteDatabase db = new IPTVDb(app).getWritableDatabase();
        for (int i = 1; i <= 40; i++) row(db, "movies", "name", String.format("Bicho%02d", i), "logo", "", "url", "http://p/movie/" + i + ".mp4", "category", "Filmes Infantil", "movie_id", "" + i);
        row(db, "movies", "name", "Dino Explorador", "logo", "", "url", "http://p/movie/91.mp4", "category", "Filmes Infantil", "movie_id", "91");
        row(db, "movies", "name", "Dino Explorador 2", "logo", "", "url", "http://p/movie/92.mp4", "category", "Filmes Infantil", "movie_id", "92");
        // Dino Bravo sits outside the kids categories, which is why the Dino category and the dino
        // search both count 3 and not 4.
        row(db, "movies", "name", "Dino Bravo", "logo", "", "url", "http://p/movie/93.mp4", "category", "Ação", "movie_id", "93");
        row(db, "series", "serie", "Dino e a Turma", "poster", "http://p/s.jpg", "category", "Séries Kids", "series_id", "2204");
        row(db, "live", "name", "Desenhos TV", "logo", "", "url", "http://p/live/401.ts", "category", "Infantil", "epg", "");
        row(db, "live", "name", "Jornal 24", "logo", "", "url", "http://p/live/101.ts", "category", "Notícias", "epg", "");

        // KidsActivity is expected to forward at once; the test builds KidsContentActivity from
        // the Intent it started.
        KidsActivity forward = Robolectric.buildActivity(KidsActivity.class).setup().get();
        Intent next = shadowOf(forward).getNextStartedActivity();
        assertEquals(KidsContentActivity.class.getName(), next.getComponent().getClassName());
        KidsContentActivity kids = Robolectric.buildActivity(KidsContentActivity.class, next).setup().get();
        ListView cats = kids.findViewById(R.id.listCategoriasKids);
        GridView grid = kids.findViewById(R.id.gridKids);
        EditText busca = kids.findViewById(R.id.inputBuscarKids);
        await(() -> cats.getCount() == 5 && grid.getCount() == 40);
        assertEquals(List.of("Todos (43)", "Dino (3)", "Filmes Infantil (42)", "Séries Kids (1)", "Infantil (1)"), labels(cats));

        // Todos pages on near its end: the last two movies, then the series.
        grid.setSelection(39);
        // Selecting the 40th item loads the rest: 40 + 3 = 43 items, so position 42, the last one,
        // is the series.
        await(() -> grid.getCount() == 43);
        assertTrue(open(kids, grid, 42).getComponent().getClassName().endsWith("SeriesDetailsActivity"));

        // The lowercase query finds the same three titles as the Dino category; clearing the text
        // restores the first page of 40.
        busca.setText("dino");
        await(() -> grid.getCount() == 3);
        busca.setText("sem titulo assim");
        await(() -> grid.getCount() == 0);
        busca.setText("");
        await(() -> grid.getCount() == 40);

        // Position 1 is the Dino category, and its order puts the series first, which the next two
        // opens rely on.
        cats.performItemClick(null, 1, 1);
        await(() -> grid.getCount() == 3);
        Intent serie = open(kids, grid, 0);
        assertEquals("Dino e a Turma", serie.getStringExtra("serie"));
        assertEquals("2204", serie.getStringExtra("series_id"));
        assertEquals("http://p/s.jpg", serie.getStringExtra("poster"));
        Intent filme = open(kids, grid, 1);
        assertEquals(MovieDetailsActivity.class.getName(), filme.getComponent().getClassName());
        assertEquals("Dino Explorador", filme.getStringExtra("title"));
        assertEquals("http://p/movie/91.mp4", filme.getStringExtra("url"));
        assertEquals("91", filme.getStringExtra("movie_id"));

        // Position 4 is the Infantil live category; its single channel opens the kids player
        // directly.
        cats.performItemClick(null, 4, 4);
        await(() -> grid.getCount() == 1);
        Intent canal = open(kids, grid, 0);
        assertEquals(KidsLivePlayerActivity.class.getName(), canal.getComponent().getClassName());
        assertEquals("http://p/live/401.ts", canal.getStringExtra("url"));
        assertEquals("Desenhos TV", canal.getStringExtra("title"));
    }

    @Test
    public void kidsLivePlayerRetriesAFailingStreamThreeTimesThenStops() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            tries.incrementAndGet();
            byte[] b = "no video here".getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        try {
            Intent i = new Intent(app, KidsLivePlayerActivity.class)
                    .putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/live/403.ts").putExtra("title", "Kids Clássicos");
            KidsLivePlayerActivity p = Robolectric.buildActivity(KidsLivePlayerActivity.class, i).setup().get();
            Player player = ((PlayerView) p.findViewById(R.id.playerView)).getPlayer();
            // An arrow key while the first retry is pending only brings the HUD back.
            await(() -> player.getPlayerError() != null);
            p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
            await(() -> tries.get() >= 4 && player.getPlayerError() != null);
            // Fifty 100 ms steps idle the main looper for 5 s of looper time, each step with a
            // short real sleep so network threads can run; a fifth request in that window would
            // break the count.
            for (int t = 0; t < 50; t++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(15);
            }
            assertEquals(4, tries.get());
            assertNotNull(player.getPlayerError());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void kidsLivePlayerLoadsTheStreamAgainWhenTheUserComesBack() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        ExecutorService pool = Executors.newCachedThreadPool();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the second request be served while the first handler is still blocked
        // on the latch.
        server.setExecutor(pool);
        // A live stream that sends nothing yet: the player keeps buffering it.
        server.createContext("/", x -> {
            tries.incrementAndGet();
            try {
                // Bounded wait, so a failing test cannot block a server thread indefinitely.
                done.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            x.close();
        });
        server.start();
        try {
            Intent i = new Intent(app, KidsLivePlayerActivity.class)
                    .putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/live/401.ts").putExtra("title", "Desenhos TV");
            ActivityController<KidsLivePlayerActivity> c = Robolectric.buildActivity(KidsLivePlayerActivity.class, i).setup();
            Player player = ((PlayerView) c.get().findViewById(R.id.playerView)).getPlayer();
            await(() -> tries.get() == 1);
            c.pause().stop().restart().resume();
            await(() -> tries.get() == 2);
            assertEquals(Player.STATE_BUFFERING, player.getPlaybackState());
        } finally {
            // Releasing the latch first lets the blocked handlers return, so their pool threads
            // can end on shutdown.
            done.countDown();
            server.stop(0);
            pool.shutdown();
        }
    }
}
