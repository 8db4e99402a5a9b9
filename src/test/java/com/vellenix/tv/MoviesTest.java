/*
 * Robolectric tests of the movie catalogue, details, VOD player and TMDB lookups. Each test runs
 * against a fresh loopback backend, a saved demo user and a seeded movies table. setUp fills these
 * in, then starts a local HTTPS server for the TMDB hosts behind a CONNECT tunnel. A replaced
 * default ProxySelector sends only those two hosts through the tunnel, while the socket factory
 * and trust-store properties make the app accept the test certificate. tearDown stops the servers,
 * closes the tunnel and restores the proxy, socket factory and trust properties. Tests wait on
 * asynchronous loads with await, which runs the main looper.
 */
package com.vellenix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Movies: the catalogue screen, the details, the VOD player and the TMDB lookups. The backend is an
 * in-test server; api.themoviedb.org is an in-test HTTPS server the app reaches through a proxy
 * (the host names stay as the code writes them).
 */
@RunWith(RobolectricTestRunner.class)
public class MoviesTest {

    /**
     * The "player" preferences hold the adult-block settings that
     * blockedCategoryOpensOnlyWithThePin writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences player = app.getSharedPreferences("player", 0);
    private HttpServer backend;
    private String base;
    /**
     * Decoded heartbeat bodies, appended from the backend's handler threads and read by the test
     * thread.
     */
    private final List<String> heartbeats = new CopyOnWriteArrayList<>();
    /** TMDB entries: title, id, overview; the queries it was asked. */
    private static final String[][] TMDB = {{"Estrada Vermelha", "198433", "Um caminhoneiro dá carona a uma fugitiva."}};
    /**
     * Every query sent to the movie or tv search, kept so tests can check which titles were looked
     * up.
     */
    private final List<String> tmdbQueries = new CopyOnWriteArrayList<>();
    private HttpsServer tmdb;
    private ServerSocket tunnel;
    /**
     * The JVM-wide defaults in place before startTmdb, restored in tearDown so later tests are not
     * routed through a closed tunnel.
     */
    private ProxySelector oldProxy;
    private SSLSocketFactory oldSsl;

    @Before
    public void setUp() throws Exception {
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/api/heartbeat.php", x -> {
            // The body is URL-decoded as a whole, so tests can match plain text such as titles
            // with spaces. The reply is 200 with no body (-1).
            heartbeats.add(URLDecoder.decode(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        backend.start();
        base = "http://127.0.0.1:" + backend.getAddress().getPort();
        app.getSharedPreferences("iptv", 0).edit().putString("server_base", base).commit();
        // A saved user whose MAC and demo credentials the player's heartbeat is expected to carry.
        new UserDB(app).salvar("aa:bb:cc:dd:ee:ff", base, "demo", "demo123", "31/12/2099", "Cliente Demo", "");
        SQLiteDatabase db = new IPTVDb(app).getWritableDatabase();
        // 45 titles "Clássico 01 (1960)" to "Clássico 45 (1960)", with ids 1301 to 1345. This is
        // more than the 40 the grid shows at first, so paging can be tested.
        for (int i = 1; i <= 45; i++) movie(db, String.format("Clássico %02d (1960)", i), "/img/" + i + ".jpg", "Clássicos", 1300 + i);
        // The only seeded movie with no logo, which makes it the one whose poster is looked up on
        // TMDB. Its title matches the single TMDB entry.
        movie(db, "Estrada Vermelha (1971)", "", "Ação", 1001);
        movie(db, "Estrada Perdida (1980)", "/img/1002.jpg", "Ação", 1002);
        // A category whose name the blocking test puts in the blocked set.
        movie(db, "Segredos da Noite (2017)", "/img/1901.jpg", "XXX Adultos", 1901);
        startTmdb();
    }

    @After
    public void tearDown() {
        backend.stop(0);
        tmdb.stop(0);
        try {
            // Closing the socket makes the tunnel's blocked accept throw, which ends its loop.
            tunnel.close();
        } catch (IOException ignored) {
        }
        ProxySelector.setDefault(oldProxy);
        HttpsURLConnection.setDefaultSSLSocketFactory(oldSsl);
        // These properties are cleared rather than restored, because startTmdb sets them without
        // saving earlier values.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    private void movie(SQLiteDatabase db, String name, String logo, String category, int id) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        // An empty logo stays empty instead of becoming base alone, so the movie counts as having
        // no artwork.
        v.put("logo", logo.isEmpty() ? "" : base + logo);
        v.put("url", base + "/movie/" + id + ".mp4");
        v.put("category", category);
        v.put("movie_id", String.valueOf(id));
        db.insert("movies", null, v);
    }

    /**
     * Created once and kept in these statics, so keytool runs only while ssl is still null. trust
     * is the keystore file the trust-store property points at.
     */
    private static SSLContext ssl;
    private static File trust;

    /** A certificate for the TMDB host names, made by the JDK's keytool; the app's connections trust it. */
    private static SSLContext tls() throws Exception {
        File p12 = trust = new File(Files.createTempDirectory("tmdb").toFile(), "tls.p12");
        // Makes a self-signed RSA certificate whose SAN lists both TMDB host names, so hostname
        // checks pass for either host.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "t",
                "-keyalg", "RSA", "-dname", "CN=tmdb", "-ext", "SAN=dns:api.themoviedb.org,dns:image.tmdb.org", "-validity", "2",
                "-keystore", p12.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        // Drains the merged output so keytool cannot block on a full pipe; a nonzero exit fails
        // the test.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the server's key and as the client's trust anchor, so the
        // self-signed certificate is trusted.
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    /**
     * api.themoviedb.org: search/movie answers the entries whose title is in the query. The app
     * reaches it by a CONNECT tunnel that the default ProxySelector names for the TMDB hosts only.
     */
    private void startTmdb() throws Exception {
        if (ssl == null) ssl = tls();
        tmdb = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tmdb.setHttpsConfigurator(new HttpsConfigurator(ssl));
        tmdb.createContext("/", this::answerTmdb);
        tmdb.start();
        int tmdbPort = tmdb.getAddress().getPort();
        // Bound to loopback with a backlog of 50; its address becomes the HTTP proxy the app's
        // TMDB requests use.
        tunnel = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!tunnel.isClosed()) {
                try {
                    Socket client = tunnel.accept();
                    InputStream in = client.getInputStream();
                    // The CONNECT request ends with an empty line.
                    for (int state = 0; state < 4; ) {
                        int c = in.read();
                        if (c < 0) break;
                        state = (c == '\r' && state % 2 == 0) || (c == '\n' && state % 2 == 1) ? state + 1 : 0;
                    }
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // Every tunnel goes to the local TMDB server whatever host the CONNECT named;
                    // TLS then runs end to end through the pipes.
                    Socket server = new Socket("127.0.0.1", tmdbPort);
                    pipe(in, server.getOutputStream());
                    pipe(server.getInputStream(), client.getOutputStream());
                } catch (IOException ignored) {
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        oldProxy = ProxySelector.getDefault();
        oldSsl = HttpsURLConnection.getDefaultSSLSocketFactory();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, tunnel.getLocalSocketAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the two TMDB hosts use the tunnel. The loopback backend and anything else
                // connect directly, so heartbeats and images bypass the proxy.
                return List.of(List.of("api.themoviedb.org", "image.tmdb.org").contains(uri.getHost()) ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        // HttpsURLConnection connections then trust the test certificate through this JVM-wide
        // default, which tearDown puts back.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // OkHttp's clients trust the JDK's default trust store.
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /**
     * Copies one direction on its own daemon thread. Closing both streams when the copy ends
     * closes that socket, so one side's EOF ends the other side's read.
     */
    private static void pipe(InputStream from, OutputStream to) {
        Thread t = new Thread(() -> {
            try (from; to) {
                from.transferTo(to);
            } catch (IOException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void answerTmdb(HttpExchange x) throws IOException {
        String query = "";
        // The raw query is split on '&' and the last "query=" value wins. A missing query gives
        // the string "null", which matches no title.
        for (String kv : String.valueOf(x.getRequestURI().getRawQuery()).split("&")) {
            if (kv.startsWith("query=")) query = URLDecoder.decode(kv.substring(6), "UTF-8");
        }
        JSONArray results = new JSONArray();
        try {
            if (x.getRequestURI().getPath().equals("/3/search/movie")) {
                tmdbQueries.add(query);
                for (String[] e : TMDB) {
                    // Matches when the entry's title occurs anywhere in the query, ignoring case.
                    // "Estrada Vermelha (1971)" contains "estrada vermelha", so it gets id 198433
                    // and poster_path "/p198433.jpg".
                    if (!query.toLowerCase().contains(e[0].toLowerCase())) continue;
                    results.put(new JSONObject().put("id", Long.parseLong(e[1])).put("title", e[0]).put("overview", e[2])
                            .put("poster_path", "/p" + e[1] + ".jpg").put("vote_average", 7.5).put("release_date", "1971-05-01"));
                }
            } else if (x.getRequestURI().getPath().equals("/3/search/tv")) {
                // Every series is found, with no artwork.
                tmdbQueries.add(query);
                results.put(new JSONObject().put("id", 1).put("name", query).put("poster_path", JSONObject.NULL));
            }
            byte[] b = new JSONObject().put("page", 1).put("results", results).toString().getBytes(StandardCharsets.UTF_8);
            // Paths outside /3/search/ still get the empty result list, but with status 404.
            x.sendResponseHeaders(x.getRequestURI().getPath().startsWith("/3/search/") ? 200 : 404, b.length);
            x.getResponseBody().write(b);
        } catch (Exception e) {
            // Any failure while building the reply becomes a 500 with no body.
            x.sendResponseHeaders(500, -1);
        }
        x.close();
    }

    private static void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Each pass advances the looper's clock by only 20 ms, so timing-sensitive steps such
            // as long presses are not pushed forward much while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> labels(ListView list) {
        List<String> out = new ArrayList<>();
        // Labels are the adapter items' string form, exactly as the tests compare them, counts and
        // lock sign included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    private static String title(GridView grid, int pos) {
        return ((MovieItem) grid.getAdapter().getItem(pos)).getNome();
    }

    private static void clickRow(ListView list, String label) {
        int pos = labels(list).indexOf(label);
        assertTrue(label + " in " + labels(list), pos >= 0);
        // Clicks by the label's position, after asserting the label exists so a miss reports the
        // labels actually shown.
        list.performItemClick(null, pos, pos);
    }

    /**
     * Depth-first search that returns the first view of the given type, or null if there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The movies screen once its categories are counted. */
    private MoviesActivity startMovies(String... labels) throws InterruptedException {
        // Categories and their counts fill in after setup, so the caller names the labels to wait
        // for before using the screen.
        MoviesActivity movies = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        ListView list = movies.findViewById(R.id.listCategorias);
        await(() -> labels(list).containsAll(List.of(labels)));
        return movies;
    }

    @Test
    public void moviesScreenShowsCountsPagesOnAndSearches() throws Exception {
        MoviesActivity movies = startMovies("XXX Adultos (1)");
        ListView list = movies.findViewById(R.id.listCategorias);
        GridView grid = movies.findViewById(R.id.gridFilmes);
        // The counts follow setUp: 45 classics, 2 action movies and 1 adult title. Favourites and
        // continue-watching start at 0.
        assertEquals(List.of("⭐ Favoritos (0)", "Continuar assistindo (0)", "Clássicos (45)", "Ação (2)", "XXX Adultos (1)"), labels(list));

        clickRow(list, "Clássicos (45)");
        // Only the first 40 of 45 load, and the hint reports the page. Selecting position 39, the
        // last loaded item, brings in the other 5.
        await(() -> grid.getAdapter().getCount() == 40);
        assertEquals("Clássico 01 (1960)", title(grid, 0));
        assertEquals("Mostrando 40 de 45", text(movies, R.id.txtBuscarHint2));
        grid.setSelection(39);
        await(() -> grid.getAdapter().getCount() == 45);
        assertEquals("Clássico 45 (1960)", title(grid, 44));

        ((EditText) movies.findViewById(R.id.inputBuscar)).setText("perdida");
        // Search is case-insensitive on the title. "perdida" finds only "Estrada Perdida (1980)",
        // and text matching nothing leaves the grid empty.
        await(() -> text(movies, R.id.txtBuscarHint2).equals("Resultados: 1"));
        assertEquals("Estrada Perdida (1980)", title(grid, 0));
        ((EditText) movies.findViewById(R.id.inputBuscar)).setText("nenhum filme assim");
        await(() -> text(movies, R.id.txtBuscarHint2).equals("Resultados: 0"));
        assertEquals(0, grid.getAdapter().getCount());

        movies.findViewById(R.id.btnConfigHome).performClick();
        assertEquals(ConfigActivity.class.getName(), shadowOf(movies).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void blockedCategoryOpensOnlyWithThePin() throws Exception {
        Set<String> blocked = new HashSet<>(List.of("XXX Adultos"));
        // Blocking takes all three settings: the switch, the PIN and the set of blocked category
        // names.
        player.edit().putBoolean("adult_block_enabled", true).putString("adult_pin", "4321").putStringSet("blocked_movie_cats", blocked).commit();
        MoviesActivity movies = startMovies("🔒 XXX Adultos (1)");
        ListView list = movies.findViewById(R.id.listCategorias);
        GridView grid = movies.findViewById(R.id.gridFilmes);
        clickRow(list, "🔒 XXX Adultos (1)");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        EditText pin = find(dialog.getWindow().getDecorView(), EditText.class);
        // A wrong PIN shows a toast, keeps the dialog open and loads nothing.
        pin.setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("PIN incorreto", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(0, grid.getAdapter().getCount());

        pin.setText("4321");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> grid.getAdapter().getCount() == 1);
        assertFalse(dialog.isShowing());
        assertEquals("Segredos da Noite (2017)", title(grid, 0));
        // After unlocking, the label loses its lock sign, and the unlock flag is saved for the
        // session.
        assertTrue(labels(list).contains("XXX Adultos (1)"));
        assertTrue(player.getBoolean("adult_session_unlocked", false));
    }

    @Test
    public void holdingOkThreeSecondsRemovesFromContinueWatching() throws Exception {
        IPTVRepo repo = new IPTVRepo(app);
        repo.saveContinueWatching("movie", "Estrada Perdida (1980)", "", base + "/movie/1002.mp4", "Ação", 30000L);
        MoviesActivity movies = startMovies("Continuar assistindo (1)");
        ListView list = movies.findViewById(R.id.listCategorias);
        GridView grid = movies.findViewById(R.id.gridFilmes);
        clickRow(list, "Continuar assistindo (1)");
        await(() -> grid.getAdapter().getCount() == 1);
        grid.requestFocus();
        grid.setSelection(0);
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // After 1 s of holding, the entry is still there; the extra 2.1 s passes the three-second
        // mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, repo.listContinueWatchingMovies().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        await(() -> "Removido de Continuar assistindo".equals(ShadowToast.getTextOfLatestToast()));
        // The key is released only after removal, and no activity may start, so the long press
        // must not also count as a click.
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        await(() -> grid.getAdapter().getCount() == 0);
        assertTrue(repo.listContinueWatchingMovies().isEmpty());
        assertEquals(null, shadowOf(movies).getNextStartedActivity());
    }

    @Test
    public void detailsShowMetaAndRelatedAndPlayAndFavourite() throws Exception {
        MoviesActivity movies = startMovies("Ação (2)");
        clickRow(movies.findViewById(R.id.listCategorias), "Ação (2)");
        GridView grid = movies.findViewById(R.id.gridFilmes);
        await(() -> grid.getAdapter().getCount() == 2);
        // Position 0 in Ação is "Estrada Perdida (1980)", as the next assertions on the details
        // screen confirm.
        grid.performItemClick(null, 0, 0);
        Intent open = shadowOf(movies).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), open.getComponent().getClassName());

        MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class, open).setup().get();
        assertEquals("Estrada Perdida (1980)", text(details, R.id.txtMovieTitle));
        ViewGroup related = details.findViewById(R.id.layoutRelacionados);
        // Related titles come from the same category without the movie itself, so only "Estrada
        // Vermelha (1971)" is expected.
        await(() -> related.getChildCount() == 1);
        assertEquals("Estrada Vermelha (1971)", ((TextView) related.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());

        details.findViewById(R.id.btnFavoritoFilme).performClick();
        IPTVRepo repo = new IPTVRepo(app);
        assertEquals("Estrada Perdida (1980)", repo.listFavoriteMovies().get(0).getNome());
        details.findViewById(R.id.btnAssistir).performClick();
        await(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent play = shadowOf(details).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the stored url and title. The favourite toggles on, then off on the
        // second click.
        assertEquals(base + "/movie/1002.mp4", play.getStringExtra("url"));
        assertEquals("Estrada Perdida (1980)", play.getStringExtra("title"));
        details.findViewById(R.id.btnFavoritoFilme).performClick();
        assertTrue(repo.listFavoriteMovies().isEmpty());
        // Opening the movie put it in continue watching.
        assertEquals(1, repo.listContinueWatchingMovies().size());

        related.getChildAt(0).performClick();
        MovieDetailsActivity other = Robolectric.buildActivity(MovieDetailsActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        await(() -> text(other, R.id.txtMovieOverview).contains("Um caminhoneiro dá carona a uma fugitiva."));
        // This overview comes from TMDB. The 1971 year and 7.5 rating are the answerTmdb
        // release_date and vote_average.
        assertTrue(text(other, R.id.txtMovieOverview).startsWith("1971  •  ⭐ 7.5"));
    }

    @Test
    public void playerResumesSendsItsHeartbeatAndSavesContinueWatching() throws Exception {
        String url = base + "/movie/1002.mp4";
        // A saved position of 20000 ms under "movie_pos_" plus the url makes the player resume at
        // 00:20.
        app.getSharedPreferences("PlayerPrefs", 0).edit().putLong("movie_pos_" + url, 20000L).commit();
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("url", url).putExtra("title", "Estrada Perdida (1980)").putExtra("logo", "");
        PlayerActivity play = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Lets the player's delayed work run so the first heartbeat is sent, then waits for it to
        // reach the backend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        await(() -> !heartbeats.isEmpty());
        String beat = heartbeats.get(0);
        assertTrue(beat, beat.contains("mac=aa:bb:cc:dd:ee:ff&content_type=movie&content_title=Estrada Perdida (1980)"));
        assertTrue(beat, beat.contains("content_url=" + url + "&position_ms=20000"));
        assertEquals("00:20", text(play, R.id.txtCurrentTime));

        play.findViewById(R.id.btnFavorite).performClick();
        assertTrue(new IPTVRepo(app).isFavorite("movie", url));
        play.findViewById(R.id.btnForward).performClick();
        play.onBackPressed();
        assertTrue(play.isFinishing());
        // The forward button moves 10 s, from 20000 to 30000. Going back saves that position and
        // puts the movie in continue watching.
        assertEquals(30000L, app.getSharedPreferences("PlayerPrefs", 0).getLong("movie_pos_" + url, 0));
        assertEquals("Estrada Perdida (1980)", new IPTVRepo(app).listContinueWatchingMovies().get(0).getNome());
    }

    @Test
    public void movieWithoutLogoGetsItsPosterFromTmdb() throws Exception {
        MoviesActivity movies = startMovies("Ação (2)");
        clickRow(movies.findViewById(R.id.listCategorias), "Ação (2)");
        GridView grid = movies.findViewById(R.id.gridFilmes);
        await(() -> grid.getAdapter().getCount() == 2);
        IPTVRepo repo = new IPTVRepo(app);
        // The poster URL joins the image host prefix with the "/p198433.jpg" poster_path. Only the
        // movie without a logo is looked up; "Estrada Perdida" already has a logo.
        await(() -> repo.getMoviePoster("Estrada Vermelha (1971)").equals("https://image.tmdb.org/t/p/w500/p198433.jpg"));
        assertTrue(tmdbQueries.toString(), tmdbQueries.contains("Estrada Vermelha (1971)"));
        assertFalse(tmdbQueries.contains("Estrada Perdida (1980)"));
    }

    @Test
    public void seriesPosterPrefetchSavesNothingForATitleWithoutArtwork() throws Exception {
        ContentValues v = new ContentValues();
        v.put("serie", "Sem Capa");
        v.put("category", "Drama");
        new IPTVDb(app).getWritableDatabase().insert("series", null, v);
        // The series query is recorded in lowercase. Because the tv search answers with a null
        // poster_path, an empty poster is expected to be stored.
        TMDBPrefetchService.runPrefetch(new TMDBPrefetchService(app), "Sem Capa");
        assertTrue(tmdbQueries.toString(), tmdbQueries.contains("sem capa"));
        assertEquals("", new IPTVRepo(app).getSeriesPoster("Sem Capa"));
    }
}
