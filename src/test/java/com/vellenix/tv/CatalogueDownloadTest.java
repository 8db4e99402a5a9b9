/*
 * End-to-end Robolectric tests of the catalogue download that follows a login. startPanel serves
 * an Xtream-style panel on a local port, and download stores the credentials and runs
 * M3UCacheService on the test thread. runIndexer then takes the service that run started, drives
 * the foreground indexer until the phase is "done", and checks the ready flag, the EPG download
 * that follows and that no second daily update starts. The tests read the result back through
 * IPTVRepo and also cover the M3U fallback, a panel that is down sending the splash back to login,
 * and an older database file.
 */
package com.vellenix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogueDownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("iptv", 0);
    /**
     * Set only after the server starts, because the port is known only then; the playlist body and
     * episodes read it at request time.
     */
    private HttpServer panel;
    private String host;
    /**
     * Not final, so a test can change the password before startPanel; the handler compares against
     * it on every request.
     */
    private String pass = "s3cret";

    // Xtream panel for ana and pass (the query's values decoded); live streams only come on the
    // cat_id=0 retry. With emptyLists every player_api list is [] and get.php serves the playlist.
    private void startPanel(boolean emptyLists) throws Exception {
        panel = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        panel.createContext("/", ex -> {
            Map<String, String> q = new HashMap<>();
            // Each value is the text after the first '=', URL-decoded, so reserved characters in
            // the password arrive at the comparison below as the client meant them.
            for (String kv : ex.getRequestURI().getRawQuery().split("&")) q.put(kv.split("=")[0], URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
            String a = q.get("action");
            // Any action not matched below gets an empty list, including get_live_streams without
            // cat_id, which is what forces the indexer's retry.
            String body = "[]";
            // Wrong credentials get an auth-0 object instead of a list, so an encoding slip shows
            // up as a failed download.
            if (!"ana".equals(q.get("username")) || !pass.equals(q.get("password"))) body = "{\"user_info\":{\"auth\":0}}";
            else if (ex.getRequestURI().getPath().equals("/get.php")) body = "#EXTM3U\n#EXTINF:-1 tvg-id=\"a.br\" group-title=\"Abertos\",Canal A\n"
                    + host + "/live/ana/s3cret/1.ts\n#EXTINF:-1 group-title=\"Acao\",Filme B\n" + host + "/movie/ana/s3cret/2.mp4\n" + episodes()
                    + "#EXTINF:-1 group-title=\"Series Drama\",Serie | D S01E01\n" + host + "/series/ana/s3cret/399.mp4\n";
            else if (emptyLists) body = "[]";
            else if (a.endsWith("_categories")) body = "[{\"category_id\":" + (a.startsWith("get_live") ? 1 : a.startsWith("get_vod") ? 2 : 3)
                    + ",\"category_name\":\"" + (a.startsWith("get_live") ? "Noticias" : a.startsWith("get_vod") ? "Acao" : "Drama") + "\"}]";
            else if (a.equals("get_live_streams") && q.containsKey("cat_id")) body = "[{\"stream_id\":11,\"name\":\"Canal 11\",\"category_id\":\"1\",\"epg_channel_id\":\"c11\"}]";
            else if (a.equals("get_vod_streams")) body = "[{\"stream_id\":12,\"name\":\"Filme 12\",\"category_id\":\"2\",\"container_extension\":\"mkv\"}]";
            else if (a.equals("get_series")) body = "[{\"series_id\":21,\"name\":\"Serie (2020)\",\"cover\":\"http://img/21.jpg\",\"category_id\":\"3\"}]";
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        panel.start();
        // Built from the bound port once listening; episodes and the playlist body rely on it.
        host = "http://127.0.0.1:" + panel.getAddress().getPort();
    }

    // Twelve episodes of one series in a series group (and a list of 1000 bytes or more).
    private String episodes() {
        StringBuilder b = new StringBuilder();
        // Episodes run S01E1 to S01E12, not zero-padded, on stream ids 301 to 312, all sharing one
        // logo and group.
        for (int e = 1; e <= 12; e++) b.append("#EXTINF:-1 tvg-logo=\"http://img/c.jpg\" group-title=\"Series Drama\",Serie C S01E").append(e)
                .append('\n').append(host).append("/series/ana/s3cret/").append(300 + e).append(".mp4\n");
        return b.toString();
    }

    @After
    public void stopPanel() {
        // Null when the panel-down test has already stopped the server itself.
        if (panel != null) panel.stop(0);
    }

    // As the login leaves it: panel, user and password in the "iptv" prefs, then M3UCacheService.
    private void download() {
        // commit writes synchronously, so the service reads these values on its first lookup.
        prefs.edit().putString("host", host).putString("user", "ana").putString("pass", pass).commit();
        // handleIntent runs the intent service's work on the test thread, so the download has
        // finished when this returns.
        Robolectric.buildIntentService(M3UCacheService.class, new Intent(app, M3UCacheService.class)).create().handleIntent();
    }

    private void runIndexer() throws Exception {
        // Pops the next service the application started; the cache service must hand over to the
        // foreground indexer.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(M3UIndexForegroundService.class.getName(), next.getComponent().getClassName());
        Robolectric.buildService(M3UIndexForegroundService.class, next).create().startCommand(0, 1);
        // The channel must exist once startCommand returns, before any notification is posted on
        // it.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("m3u_index"));
        // Polls for up to 100 rounds of 100 ms, idling the main looper each round so work the
        // indexer posts there can run; if the phase never reaches "done", the asserts below fail.
        for (int i = 0; i < 100 && !"done".equals(prefs.getString("download_phase", "")); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The default "?" makes a missing key fail: the error must be written and empty.
        assertEquals("", prefs.getString("download_error", "?"));
        assertTrue(prefs.getBoolean("cache_pronto", false));
        // With the catalogue in, the panel's guide is downloaded.
        assertEquals(EPGCacheService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(prefs.getBoolean("download_just_finished", false));
        // The download just done counts as today's update: the home starts no second one.
        assertFalse(HomeAutoUpdateManager.INSTANCE.checkAndStartIfNeeded(app));
    }

    @Test
    public void loginDownloadFillsTheThreeTables() throws Exception {
        startPanel(false);
        download();
        runIndexer();
        IPTVRepo repo = new IPTVRepo(app);
        // Rows are filed under the category names from the *_categories lists, not under their
        // ids.
        List<LiveItem> live = repo.listLiveByCategory("Noticias");
        assertEquals(1, live.size());
        // A live URL is host, live, user, password and stream_id with .ts; the movie below takes
        // its container_extension, mkv.
        assertEquals(host + "/live/ana/s3cret/11.ts", live.get(0).getUrl());
        assertEquals("c11", live.get(0).getEpg());
        List<MovieItem> movies = repo.listMoviesByCategoryPaged("Acao", 0, 40);
        assertEquals(host + "/movie/ana/s3cret/12.mkv", movies.get(0).getUrl());
        List<SeriesItem> series = repo.listSeriesByCategoryPaged("Drama", 0, 40);
        // "Serie (2020)" is stored as "Serie": the year in brackets is dropped, and series_id
        // becomes the string id.
        assertEquals("Serie", series.get(0).getNome());
        assertEquals("21", series.get(0).getSeriesId());
    }

    @Test
    public void aPasswordWithReservedCharactersStillDownloads() throws Exception {
        // '&', '+' and '#' would split, turn to a space or end the query if sent unencoded, so
        // this download passes only if the client encodes them.
        pass = "s3&c+r#t";
        startPanel(false);
        download();
        runIndexer();
        assertEquals(1, new IPTVRepo(app).listLiveByCategory("Noticias").size());
    }

    @Test
    public void emptyListsFallBackToTheM3UPlaylist() throws Exception {
        // Every player_api list is empty, so only get.php has content.
        startPanel(true);
        download();
        // The playlist is saved as lista.m3u and M3UIndexService indexes it, series and episodes included.
        Intent next = shadowOf(app).getNextStartedService();
        // The fallback uses M3UIndexService, an intent service, so it is driven on the test thread
        // like the cache service.
        assertEquals(M3UIndexService.class.getName(), next.getComponent().getClassName());
        Robolectric.buildIntentService(M3UIndexService.class, next).create().handleIntent();
        assertTrue(prefs.getBoolean("cache_pronto", false));
        assertEquals(EPGCacheService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(HomeAutoUpdateManager.INSTANCE.checkAndStartIfNeeded(app));
        IPTVRepo repo = new IPTVRepo(app);
        // Playlist rows keep their group-title as the category and their URL as given.
        assertEquals(host + "/live/ana/s3cret/1.ts", repo.listLiveByCategory("Abertos").get(0).getUrl());
        assertEquals("Filme B", repo.listMoviesByCategoryPaged("Acao", 0, 40).get(0).getNome());
        // A playlist series is keyed by its name with the SxxEyy suffix removed, so all twelve
        // episodes share "Serie C".
        assertEquals("Serie C", repo.listSeriesByCategoryPaged("Series Drama", 0, 40).get(0).getSeriesId());
        // A bar in the series' name stays in its name, and the row stays in its category.
        assertEquals("Serie | D", repo.listSeriesByCategoryPaged("Series Drama", 0, 40).get(1).getNome());
        assertEquals(12, repo.listEpisodesAllBySerie("Serie C").size());
    }

    @Test
    public void panelDownSetsTheErrorAndSplashGoesBackToLogin() throws Exception {
        startPanel(false);
        // Stopped before the download so every request fails to connect; the field is nulled so
        // stopPanel does not stop it again.
        panel.stop(0);
        panel = null;
        download();
        assertEquals("empty_content", prefs.getString("download_error", ""));
        // The default true shows that the flag was written as false.
        assertFalse(prefs.getBoolean("cache_pronto", true));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling runs the verificarDownload posted in onCreate: the credentials are present,
        // cache_pronto is false and the run has ended as "done", so the failed-run branch shows
        // the toast and posts the step whose started activity is checked next.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oldDatabaseGetsTheColumnsTheRepoWrites() {
        // Opened under the repo's file name, so IPTVRepo finds this older schema in place of a
        // fresh one.
        SQLiteDatabase old = app.openOrCreateDatabase(IPTVDb.DB_NAME, 0, null);
        old.execSQL("CREATE TABLE movies(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, logo TEXT, url TEXT, category TEXT, movie_id TEXT DEFAULT '')");
        old.execSQL("CREATE TABLE episodes_watched(id INTEGER PRIMARY KEY AUTOINCREMENT, serie TEXT, season INTEGER, episode INTEGER, watched INTEGER DEFAULT 1, updated_at INTEGER)");
        old.execSQL("INSERT INTO movies(name, url) VALUES('Filme', 'u')");
        // With version 20 stamped, the repo's helper treats the file as an older database, and the
        // poster and watched calls below must still work on it.
        old.setVersion(20);
        old.close();
        IPTVRepo repo = new IPTVRepo(app);
        repo.saveMoviePoster("Filme", "p.jpg");
        assertEquals("p.jpg", repo.getMoviePoster("Filme"));
        repo.markEpisodeWatched("S", 1, 2);
        // Marking the same episode twice must leave a single row, as the count below checks.
        repo.markEpisodeWatched("S", 1, 2);
        assertTrue(repo.isEpisodeWatched("S", 1, 2));
        try (Cursor c = repo.getReadableDatabase().rawQuery("SELECT count(*) FROM episodes_watched", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }
}
