/*
 * Robolectric tests for the home screen: setUp clears both home caches, starts a local backend,
 * stores a user and catalogue rows, adds a continue-watching entry and a favorite. answer() serves
 * top 10, theme, games, account and update endpoints from the mutable fields, which tests change
 * before startHome to steer each case. startHome waits until the asynchronously loaded games,
 * top-10 and live rows have items. The tests then click buttons, dialogs and rows and check the
 * activities and services started, stored preferences and visibility changes. await and the
 * explicit looper idles are the only way background results reach the main thread.
 */
package com.vellenix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowDialog;

/**
 * The home screen after a login: rows from the catalogue and the backend, its buttons and
 * dialogs. The backend is an in-test server answering from the request and the data below.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app reads for its server base, download flags and update
     * timestamps.
     */
    private final SharedPreferences iptv = app.getSharedPreferences("iptv", 0);
    private HttpServer server;
    private String base;
    /** The backend's account (MAC AABBCCDDEEFF) and release. */
    private String vencimento = "31/12/2099";
    /**
     * Version code the backend offers; at 0, no newer release is reported for any non-negative
     * installed version.
     */
    private int release = 0;
    private final String[] top10 = {"Operação Fronteira", "Alvo Duplo"};
    /** The feed's game date. */
    private String dataJogo = "hoje";

    @Before
    public void setUp() throws Exception {
        // Both caches are singletons that outlive a test, so they are cleared to make each test
        // load its rows again.
        HomeMemoryCache.INSTANCE.clear();
        HomeWarmCache.INSTANCE.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // cache_pronto plus a last auto update of now keep the daily update from starting; the
        // daily-update test removes the timestamp.
        iptv.edit().putString("server_base", base).putBoolean("cache_pronto", true)
                .putLong("last_auto_home_update_at", System.currentTimeMillis()).commit();
        // A stored user lets the home screen start as after a login.
        new UserDB(app).salvar("aa:bb:cc:dd:ee:ff", base, "demo", "demo123", "31/12/2099", "Cliente Demo", "");
        SQLiteDatabase db = new IPTVDb(app).getWritableDatabase();
        insert(db, "live", "name", "Esporte Total HD", "url", base + "/live/201.ts", "category", "Esportes");
        insert(db, "live", "name", "Jornal 24 Horas", "url", base + "/live/101.ts", "category", "Notícias");
        // The third live channel has an adult category; the rows test expects only two live items.
        insert(db, "live", "name", "Canal Quente", "url", base + "/live/901.ts", "category", "XXX Adultos");
        insert(db, "movies", "name", "Operação Fronteira", "url", base + "/movie/1001.mp4", "category", "Ação");
        insert(db, "series", "serie", "Hospital Central", "series_id", "2001", "category", "Séries Drama");
        insert(db, "series", "serie", "Escritório Maluco", "series_id", "2101", "category", "Séries Comédia");
        IPTVRepo repo = new IPTVRepo(app);
        // Gives the continue-watching row one item, and the favorite below gives the favorites row
        // one.
        repo.saveContinueWatching("movie", "Operação Fronteira", "", base + "/movie/1001.mp4", "Ação", 5000L);
        repo.toggleFavorite("series", "Hospital Central", "", "series:2001", "Séries Drama");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void insert(SQLiteDatabase db, String table, String... kv) {
        ContentValues v = new ContentValues();
        // Arguments are column/value pairs; an odd count would read past the end and throw.
        for (int i = 0; i < kv.length; i += 2) v.put(kv[i], kv[i + 1]);
        db.insert(table, null, v);
    }

    /**
     * Routes by path; an unknown path or any exception while building the body yields a 404 with
     * no body.
     */
    private void answer(HttpExchange x) throws java.io.IOException {
        String path = x.getRequestURI().getPath();
        String body = null;
        try {
            if (path.equals("/api/top10.php")) {
                JSONArray results = new JSONArray();
                // Each top-10 entry gets a URL derived from its title's hash, distinct for the two
                // titles.
                for (String t : top10) results.put(new JSONObject().put("title", t).put("logo", "").put("url", base + "/movie/" + t.hashCode() + ".mp4"));
                body = new JSONObject().put("enabled", 1).put("results", results).toString();
            } else if (path.equals("/api/tema.php")) {
                body = "{\"tema\":\"premium_2\"}";
            } else if (path.equals("/api/jogos.php")) {
                JSONObject jogo = new JSONObject().put("competicao", "Brasileirão").put("time1", "Santos").put("time2", "Bahia")
                        .put("horario", "21:30").put("dataJogo", dataJogo).put("status", "")
                        .put("canais", new JSONArray().put(new JSONObject().put("nome", "Esporte Total").put("imgUrl", "")));
                body = new JSONObject().put("jogos", new JSONArray().put(jogo)).toString();
            } else if (path.equals("/api/get_usuario.php")) {
                String form = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Only a form body that decodes to exactly "mac=AABBCCDDEEFF" gets the account,
                // with the current `vencimento`; any other body gets status "erro".
                boolean conta = URLDecoder.decode(form, "UTF-8").equals("mac=AABBCCDDEEFF");
                body = conta ? new JSONObject().put("status", "ok").put("username", "demo").put("nome_cliente", "Cliente Demo")
                        .put("vencimento", vencimento).toString() : "{\"status\":\"erro\"}";
            } else if (path.equals("/api/atualizacao.php")) {
                // Expects a query of the form "versao=N"; anything else fails parseInt and ends in
                // the 404 branch.
                int versao = Integer.parseInt(x.getRequestURI().getQuery().replace("versao=", ""));
                // An update is offered only when `release` exceeds the installed version: with
                // release 0 and versao 5 the answer is {}.
                body = release <= versao ? "{}" : new JSONObject().put("versionCode", release).put("versionName", "v" + release)
                        .put("url", base + "/app-" + release + ".apk").toString();
            } else if (path.equals("/app-" + release + ".apk")) {
                body = "APK" + release;
            }
        } catch (Exception e) {
            body = null;
        }
        byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 sends the headers with no response body.
        x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : b.length);
        if (body != null) x.getResponseBody().write(b);
        x.close();
    }

    private static void await(BooleanSupplier cond) throws InterruptedException {
        // Polls for up to 10 seconds, idling the main looper and sleeping 20 ms per round so
        // background threads can finish and post; it fails with "timed out" after that.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static int count(RecyclerView rv) {
        // A row whose adapter is not yet set counts as empty.
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /**
     * Depth-first search returning the first TextView whose text equals `text`, or null;
     * contentEquals compares styled text too.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private HomeActivity startHome() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The four rows fill asynchronously from the database and backend, so the activity is
        // returned only once each has items.
        await(() -> count(home.rvJogos) > 0 && count(home.rvTop10Series) > 0 && count(home.rvTop10Filmes) > 0 && count(home.rvLive) > 0);
        return home;
    }

    @Test
    public void rowsShowTheCatalogueAndTheBackendFeeds() throws Exception {
        HomeActivity home = startHome();
        // Three live channels are stored, but two are expected, the adult one being absent.
        assertEquals(2, count(home.rvLive));
        assertEquals(1, count(home.rvContinuar));
        assertEquals(top10.length, count(home.rvTop10Filmes));
        assertEquals(2, count(home.rvTop10Series));
        assertEquals(1, count(home.rvJogos));
        assertEquals(1, count(home.rvFavoritos));
        // The games feed is also cached in the repository.
        assertTrue(new IPTVRepo(app).getCachedJogosHoje().contains("Santos"));
        // The greeting arrives later than the rows, once the account lookup has answered.
        await(() -> "Olá, Cliente Demo".contentEquals(home.txtSaudacao.getText()));
    }

    @Test
    public void gameCardPlaysTheChannelThatShowsIt() throws Exception {
        HomeActivity home = startHome();
        shadowOf(Looper.getMainLooper()).idle();
        // The game names "Esporte Total", and the click is expected to play the catalogue channel
        // "Esporte Total HD".
        home.rvJogos.getLayoutManager().findViewByPosition(0).performClick();
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivityTv.class.getName(), next.getComponent().getClassName());
        assertEquals(base + "/live/201.ts", next.getStringExtra("url"));
        assertEquals("Esporte Total HD", next.getStringExtra("canal_nome"));
    }

    /** A game dated year first, tomorrow, is still to come. */
    @Test
    public void gameDatedYearFirstCountsDownToItsStart() throws Exception {
        // Formats tomorrow's date year first in the zone used for the game card.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        dataJogo = f.format(new Date(System.currentTimeMillis() + 86400000L));
        HomeActivity home = startHome();
        shadowOf(Looper.getMainLooper()).idle();
        TextView hora = home.rvJogos.getLayoutManager().findViewByPosition(0).findViewById(R.id.txtHora);
        // A future game's time text starts with "Falta", read as a countdown.
        assertTrue(hora.getText().toString(), hora.getText().toString().startsWith("Falta"));
    }

    @Test
    public void headerTabsAndSettingsOpenTheirScreens() throws Exception {
        HomeActivity home = startHome();
        home.navInicio.performClick();
        // Início on the home screen itself starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
        home.btnConfig.performClick();
        assertEquals(ConfigActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        View[] tabs = {home.navCanais, home.navFilmes, home.navSeries};
        Class<?>[] targets = {LiveActivity.class, MoviesActivity.class, SeriesActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(targets[i].getName(), next.getComponent().getClassName());
            // Each tab opens its screen with CLEAR_TOP, and the home finishes after leaving.
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
        assertTrue(home.isFinishing());
        // The header of another tab's screen: Início opens the home.
        HeaderNav.INSTANCE.setup(home, HeaderNav.SERIES);
        home.navInicio.performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fixedAndProviderButtonsOpenTheirScreens() throws Exception {
        HomeActivity home = startHome();
        View[] buttons = {home.btnCanaisFixo, home.btnFilmesFixo, home.btnSeriesFixo, home.btnKids, home.btnGravacoes,
                home.btnGuia, home.btnPlanos};
        Class<?>[] targets = {LiveActivity.class, MoviesActivity.class, SeriesActivity.class, KidsActivity.class,
                RecordingsActivity.class, EpgViewerActivity.class, PaymentActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].performClick();
            assertEquals(targets[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        home.btnDoramas.performClick();
        assertTrue(shadowOf(home).getNextStartedActivity().getBooleanExtra("is_dorama_mode", false));
        home.btnAnimes.performClick();
        assertTrue(shadowOf(home).getNextStartedActivity().getBooleanExtra("is_anime_mode", false));
        // Provider buttons are found by their label.
        withText(home.rowProviders, "Crunchyroll").performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(StreamingBrowseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Crunchyroll", next.getStringExtra("provider"));
    }

    @Test
    public void updateButtonRunsTheDownloadAndTheSyncIconShowsAfterIt() throws Exception {
        HomeActivity home = startHome();
        home.btnUpdate.performClick();
        assertEquals(M3UCacheService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Starting the download sets the running flag before the service does any work.
        assertTrue(iptv.getBoolean("download_running", false));
        // The download chain ends the way the services write it.
        iptv.edit().putBoolean("download_running", false).putBoolean("download_just_finished", true).putBoolean("cache_pronto", true).commit();
        // The sync icon is visible 1.3 seconds after the end is seen and gone 2.5 seconds after
        // that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(View.VISIBLE, home.imgSyncOk.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(View.GONE, home.imgSyncOk.getVisibility());
    }

    @Test
    public void dailyUpdateStartsOnceAndItsEndIsMarked() throws Exception {
        // Without a last-run time the daily update is due, so the home starts the download.
        iptv.edit().remove("last_auto_home_update_at").commit();
        HomeActivity home = startHome();
        assertEquals(M3UCacheService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(HomeAutoUpdateManager.INSTANCE.isRunning(app));
        // Clearing the running flag is what the manager watches to mark the run as ended.
        iptv.edit().putBoolean("download_running", false).putBoolean("cache_pronto", true).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(HomeAutoUpdateManager.INSTANCE.isRunning(app));
        assertTrue(HomeAutoUpdateManager.INSTANCE.getLastRunAt(app) > 0);
        // A run is recorded now, so a second check starts nothing.
        assertFalse(HomeAutoUpdateManager.INSTANCE.checkAndStartIfNeeded(home));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        HomeActivity home = startHome();
        // Back opens a confirmation instead of finishing; the negative button keeps the home open
        // and the positive one finishes it.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void logoutReturnsToTheLoginScreen() throws Exception {
        HomeActivity home = startHome();
        home.btnSairConta.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Logout removes the stored user and the "user" preference.
        assertFalse(new UserDB(app).temUsuario());
        assertNull(iptv.getString("user", null));
        assertTrue(home.isFinishing());
    }

    @Test
    public void expiredAccountGetsThePremiumModal() throws Exception {
        // A past expiry date makes the account expired, which should open the premium modal.
        vencimento = "01/01/2020";
        HomeActivity home = startHome();
        await(() -> home.premiumDialog != null);
        Dialog modal = ShadowDialog.getLatestDialog();
        assertTrue(modal.isShowing());
        // The modal ignores back and stays showing; only "Renovar" leaves, to the payment screen.
        modal.onBackPressed();
        assertTrue(modal.isShowing());
        withText(modal.getWindow().getDecorView(), "Renovar").performClick();
        assertEquals(PaymentActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndInstalled() throws Exception {
        // One above the installed version, so the backend offers an update.
        release = HomeActivity.versaoAtual(app) + 1;
        HomeActivity home = startHome();
        await(() -> home.updateDialog != null);
        withText(home.updateDialog.getWindow().getDecorView(), "Atualizar").performClick();
        Dialog modal = home.updateDialog;
        // "Instalar" appears once the APK has been downloaded to the cache directory.
        await(() -> withText(modal.getWindow().getDecorView(), "Instalar") != null);
        File apk = new File(app.getCacheDir(), "atualizacao.apk");
        assertEquals("APK" + release, new String(java.nio.file.Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        withText(modal.getWindow().getDecorView(), "Instalar").performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        // Installing starts an activity with the APK MIME type.
        assertEquals("application/vnd.android.package-archive", next.getType());
    }

    /**
     * The top-10 rows' TMDB rating lookups run off the main thread (Android refuses network use
     * there): the proxy choice of each lookup is made on the thread that connects.
     */
    @Test
    public void top10RatingLookupsRunOffTheMainThread() throws Exception {
        // Records, per TMDB lookup, whether the connection was set up on the main thread; the
        // selector is consulted on the thread that connects.
        List<Boolean> onMain = new CopyOnWriteArrayList<>();
        ProxySelector old = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("api.themoviedb.org".equals(uri.getHost())) onMain.add(Looper.getMainLooper().isCurrentThread());
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            // An extra series and a replacement top-10 movie adapter give further titles to look
            // up; the test waits for at least two lookups.
            insert(new IPTVDb(app).getWritableDatabase(), "series", "serie", "Ilha dos Ventos", "series_id", "2201", "category", "Séries Drama");
            HomeActivity home = startHome();
            home.rvTop10Filmes.setAdapter(new Top10Adapter(home, List.of(new MovieItem("Rota Norte", "", base + "/movie/1002.mp4", "Ação", "1002", null))));
            await(() -> onMain.size() >= 2);
            assertFalse(onMain.toString(), onMain.contains(true));
        } finally {
            // Restores the process-wide selector even if the test fails.
            ProxySelector.setDefault(old);
        }
    }
}
