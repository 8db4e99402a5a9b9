/*
 * Robolectric tests of ConfigActivity against the in-test backend. setUp points server_base at
 * that server, saves a logged-in account in UserDB and puts two series rows straight into IPTVDb;
 * answer decodes each form body and replies as the account's backend would. One test follows the
 * profile through load, save, the sync of each later setting change and the language restart. The
 * other covers the adult PIN, the series categories it blocks and how long an unlock in
 * SeriesActivity lasts. find, answerDialog, text and seriesPinDialog let the tests drive dialogs
 * and views.
 */
package com.vellenix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen after a login. The backend is an in-test server that keeps the account of
 * MAC AABBCCDDEEFF: get_usuario.php answers it, update_profile.php changes its name and WhatsApp.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences player = app.getSharedPreferences("player", 0);
    private HttpServer server;
    /**
     * Written on the server's thread and read on the test thread, hence a concurrent list and a
     * volatile name.
     */
    private final List<Map<String, String>> updates = new CopyOnWriteArrayList<>();
    /**
     * The name the server holds; update_profile.php replaces it, so later profile fetches return
     * the saved name.
     */
    private volatile String nome = "Ana";

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // server_base in the "iptv" prefs is where the app's API calls go.
        app.getSharedPreferences("iptv", 0).edit().putString("server_base", base).commit();
        new UserDB(app).salvar("aa:bb:cc:dd:ee:ff", base, "ana", "s3nha", "31/12/2030", "Ana", "");
        SQLiteDatabase db = new IPTVDb(app).getWritableDatabase();
        // Accented names and categories check that text survives the form encoding, the database
        // and the block list.
        String[][] series = {{"Hospital Central", "2001", "Séries Drama"}, {"Escritório Maluco", "2101", "Séries Comédia"}};
        for (String[] s : series) {
            ContentValues v = new ContentValues();
            v.put("serie", s[0]);
            v.put("series_id", s[1]);
            v.put("category", s[2]);
            db.insert("series", null, v);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void answer(HttpExchange x) throws java.io.IOException {
        Map<String, String> f = new HashMap<>();
        // The body is read as a UTF-8 form: pairs split on '&', then key and value URL-decoded.
        for (String kv : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            // Pairs with no '=' or an empty key are skipped.
            if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        String body = "{\"status\":\"erro\"}";
        try {
            // A request for any other account gets status erro, whatever its path.
            if (!"AABBCCDDEEFF".equals(f.get("mac"))) {
                body = "{\"status\":\"erro\"}";
            } else if (x.getRequestURI().getPath().equals("/api/get_usuario.php")) {
                body = new JSONObject().put("status", "ok").put("username", "ana").put("nome_cliente", nome)
                        .put("whatsapp", "+55 11 90000-0000").put("vencimento", "31/12/2030").toString();
            } else if (x.getRequestURI().getPath().equals("/update_profile.php")) {
                updates.add(f);
                nome = f.get("nome_cliente");
                body = new JSONObject().put("status", "ok").put("data", new JSONObject().put("username", "ana")
                        .put("nome_cliente", nome).put("whatsapp", f.get("whatsapp"))).toString();
            }
        } catch (Exception e) {
            // A JSONException while building the reply leaves an empty body.
            body = "";
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // For HttpServer, -1 means no body and 0 would mean chunked, so an empty reply is sent as
        // -1.
        x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    /**
     * Depth-first search in child order: the view itself, then each child's subtree; null when
     * nothing matches.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the latest dialog's field and presses its positive button. */
    private static void answerDialog(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        find(d.getWindow().getDecorView(), EditText.class).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted to the main looper before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ConfigActivity a, int id) {
        return a.<android.widget.TextView>findViewById(id).getText().toString();
    }

    @Test
    public void profileIsFetchedSavedAndEveryChangeSynced() throws Exception {
        ConfigActivity cfg = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // The user line shows the name from get_usuario.php, not the one saved locally, once the
        // fetch lands.
        LoginBackend.await(() -> text(cfg, R.id.txtCfgUser).equals("Usuário: Ana"));
        assertEquals("Validade: 31/12/2030", text(cfg, R.id.txtCfgValidade));
        cfg.<EditText>findViewById(R.id.inputCfgNome).setText("Ana Maria");
        cfg.findViewById(R.id.btnCfgSalvar).performClick();
        LoginBackend.await(() -> "Perfil salvo no servidor".equals(ShadowToast.getTextOfLatestToast()));
        // Saving changes the name both on the server and in the local UserDB record.
        assertEquals("Ana Maria", nome);
        assertEquals("Ana Maria", new UserDB(app).get().get("nome_cliente"));
        // Toggling the quality switch writes the preference at once and triggers a second update.
        cfg.findViewById(R.id.swCfgQualidade).performClick();
        assertFalse(player.getBoolean("show_channel_quality", true));
        LoginBackend.await(() -> updates.size() == 2);
        // Each update sends the whole profile, so the name saved just before goes along with the
        // changed setting.
        assertEquals("0", updates.get(1).get("show_channel_quality"));
        assertEquals("Ana Maria", updates.get(1).get("nome_cliente"));
        // A new language starts the app again from its splash.
        cfg.findViewById(R.id.btnCfgIdioma).performClick();
        ListView idiomas = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Position 2 of the language list is the one that stores "en".
        idiomas.performItemClick(null, 2, 2);
        assertEquals("en", app.getSharedPreferences("app_settings", 0).getString("app_lang", null));
        Intent next = shadowOf(cfg).getNextStartedActivity();
        assertEquals(InitialSplashActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK drops the settings stack, so the app restarts from a fresh splash.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void adultAreaTakesOnlyTheRightPinAndItsBlocksReachTheSeriesScreen() throws Exception {
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class).setup();
        ConfigActivity cfg = controller.get();
        cfg.findViewById(R.id.btnOptAdulto).performClick();
        // A wrong PIN keeps the adult section hidden and its buttons disabled.
        answerDialog("1234");
        assertEquals("PIN incorreto", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, cfg.findViewById(R.id.secAdulto).getVisibility());
        assertFalse(cfg.findViewById(R.id.btnCfgBlockSeries).isEnabled());
        cfg.findViewById(R.id.btnOptAdulto).performClick();
        // The default PIN, which the check below shows is stored as adult_pin, opens the section.
        answerDialog("0000");
        assertEquals(View.VISIBLE, cfg.findViewById(R.id.secAdulto).getVisibility());
        // A new PIN needs 4 digits at least.
        cfg.findViewById(R.id.btnCfgPinAdulto).performClick();
        // A two-digit PIN is refused, and the stored PIN stays unchanged.
        answerDialog("12");
        assertEquals("PIN inválido", ShadowToast.getTextOfLatestToast());
        assertEquals("0000", player.getString("adult_pin", null));
        cfg.findViewById(R.id.btnCfgBlockSeries).performClick();
        AlertDialog blocks = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = find(blocks.getWindow().getDecorView(), ListView.class);
        assertEquals("Séries Drama", list.getItemAtPosition(1));
        // The click toggles the category's check, and the positive button saves the checked set
        // into blocked_series_cats.
        list.performItemClick(null, 1, 1);
        blocks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getStringSet("blocked_series_cats", null).contains("Séries Drama"));
        // Settings are closed before the series screen opens, as a user would leave them.
        controller.pause().stop().destroy();
        // The series screen asks for the PIN of the category blocked here; its unlock lasts until
        // settings are opened and closed again.
        AlertDialog asked = seriesPinDialog();
        assertNotNull(asked);
        answerDialog("0000");
        assertFalse(asked.isShowing());
        // The right PIN hides the dialog and marks the adult session unlocked in the player prefs.
        assertTrue(player.getBoolean("adult_session_unlocked", false));
        // Opening and closing settings again ends the unlock, so the same category asks for the
        // PIN once more.
        Robolectric.buildActivity(ConfigActivity.class).setup().pause().stop().destroy();
        assertNotNull(seriesPinDialog());
    }

    /** Opens the series screen and its category "Séries Drama": the PIN dialog that shows, or null. */
    private static AlertDialog seriesPinDialog() throws Exception {
        SeriesActivity series = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        ListView cats = series.findViewById(R.id.listCategorias);
        // More than one entry means the categories have loaded from the series rows.
        LoginBackend.await(() -> cats.getAdapter() != null && cats.getAdapter().getCount() > 1);
        int pos = 0;
        while (!String.valueOf(cats.getItemAtPosition(pos)).contains("Séries Drama")) pos++;
        // The dialog from before the click is kept, so an older dialog still on record is not
        // taken for a new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        cats.performItemClick(null, pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != before && d.isShowing() ? d : null;
    }
}
