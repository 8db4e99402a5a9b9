/*
 * Exercises LiveActivity under Robolectric over a fixed catalogue. setUp writes five channels in
 * three categories, their category order, one football game, and an adult PIN with its blocked
 * category. Each test opens the screen through start, which waits for the first channel rows to be
 * laid out. Helpers read visible rows as joined TextView text, find the PIN dialog's EditText,
 * click rows and take the PlayerActivityTv Intent that was started. tearDown destroys whatever
 * controller is still held, so a test that destroys the screen itself without starting another
 * sets it to null.
 */
package com.vellenix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The live screen (Canais) over a catalogue in the database: categories, channel rows, the PIN of a
 * blocked category, the search and the football category, each opening PlayerActivityTv.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveScreenTest {

    /**
     * Prefix of every stream URL: a channel's URL is P plus its id plus .ts.
     */
    private static final String P = "http://panel.test/live/demo/demo123/";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<LiveActivity> controller;

    @Before
    public void setUp() throws Exception {
        SQLiteDatabase db = new IPTVDb(app).getWritableDatabase();
        // Each entry is name, category and id; the id also names the logo.
        String[][] live = {{"Jornal 24 Horas", "Notícias", "101"}, {"Notícias Brasil", "Notícias", "102"},
                {"Esporte Total HD", "Esportes", "201"}, {"Futebol Ao Vivo", "Esportes", "202"}, {"Noite Adulta", "Adultos +18", "901"}};
        for (String[] c : live) {
            ContentValues v = new ContentValues();
            v.put("name", c[0]);
            v.put("category", c[1]);
            v.put("url", P + c[2] + ".ts");
            v.put("logo", "http://panel.test/img/live/" + c[2] + ".png");
            db.insert("live", null, v);
        }
        // The first test expects Jogos de Futebol to follow these three, giving four category
        // rows.
        new IPTVRepo(app).saveLiveCategoriesOrder(List.of("Notícias", "Esportes", "Adultos +18"));
        // One game whose only channel is named Esporte Total; the football test expects it to open
        // Esporte Total HD's stream.
        JSONObject jogo = new JSONObject().put("competicao", "Copa do Brasil").put("time1", "Vasco").put("time2", "Bahia")
                .put("horario", "21:30").put("dataJogo", "Hoje").put("status", "Agendado")
                .put("imgTime1Url", "http://img.test/vasco.png").put("imgTime2Url", "http://img.test/bahia.png")
                .put("canais", new JSONArray().put(new JSONObject().put("nome", "Esporte Total").put("imgUrl", "")));
        new IPTVRepo(app).saveJogosHoje(new JSONObject().put("jogos", new JSONArray().put(jogo)).toString());
        // commit writes synchronously, so the PIN and the blocked set are stored before the
        // activity starts.
        app.getSharedPreferences("player", 0).edit().putString("adult_pin", "4321")
                .putStringSet("blocked_live_cats", Set.of("Adultos +18")).commit();
    }

    @After
    public void tearDown() {
        // Null when the test already destroyed its screen.
        if (controller != null) controller.pause().stop().destroy();
    }

    private LiveActivity start(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(LiveActivity.class, intent).setup();
        LiveActivity a = controller.get();
        // carregou alone is not enough: the wait also needs at least one laid-out channel row.
        LoginBackend.await(() -> a.carregou && rows(a.listCanais).size() > 0);
        return a;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The texts of a list's visible rows, one string a row. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Only laid-out children are read, so rows scrolled out of view are absent; each row's
        // texts are joined with spaces and trimmed.
        for (int i = 0; i < list.getChildCount(); i++) out.add(texts(list.getChildAt(i)).trim());
        return out;
    }

    /**
     * Depth-first: a TextView gives its text plus a space, a ViewGroup the texts of its children
     * in order, and any other view nothing.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /**
     * Returns the first EditText in depth-first order, or null if the tree holds none.
     */
    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private static void clickRow(ListView list, int pos) {
        // The row view is found by subtracting the first visible position; the idle lets the
        // click's posted work run.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        idle(100);
    }

    private static Intent started(LiveActivity a) throws InterruptedException {
        // Waits until some activity was started, then consumes that Intent and checks it targets
        // the player.
        LoginBackend.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivityTv.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void categoriesAndChannelsShowAndAChannelOpensThePlayer() throws Exception {
        LiveActivity a = start(new Intent(app, LiveActivity.class));
        // The blocked category carries a lock prefix, and channel names show in upper case.
        assertEquals(List.of("Notícias", "Esportes", "🔒 Adultos +18", "Jogos de Futebol"), rows(a.listCategorias));
        assertEquals(List.of("JORNAL 24 HORAS", "NOTÍCIAS BRASIL"), rows(a.listCanais));
        // The click goes to the row's inner borderContainer rather than through the ListView.
        a.listCanais.getChildAt(1).findViewById(R.id.borderContainer).performClick();
        Intent next = started(a);
        assertEquals(P + "102.ts", next.getStringExtra("url"));
        assertEquals("Notícias Brasil", next.getStringExtra("canal_nome"));
        assertEquals("http://panel.test/img/live/102.png", next.getStringExtra("canal_logo"));
        assertTrue(next.getBooleanExtra("play_list_enabled", false));

        // The home's favourites row names the channel.
        controller.pause().stop().destroy();
        // play_channel names a channel, which is started without a click; Futebol Ao Vivo is id
        // 202.
        LiveActivity fav = start(new Intent(app, LiveActivity.class).putExtra("play_channel", "Futebol Ao Vivo"));
        assertEquals(P + "202.ts", started(fav).getStringExtra("url"));
    }

    /** The D-pad as a TV has it: Right from the categories to a channel, which the preview plays. */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void dpadReachesAChannelThatThePreviewPlays() throws Exception {
        // Non-touch mode plus window focus let the D-pad move focus as on a TV.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        LiveActivity a = start(new Intent(app, LiveActivity.class));
        controller.windowFocusChanged(true);
        a.listCategorias.requestFocus();
        // Right moves from the categories to the first channel and Down to the second, so
        // lastChannelPos is 1. A second of idle after each key lets the preview load.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN}) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            idle(1000);
        }
        assertEquals(1, a.lastChannelPos);
        assertEquals(P + "102.ts", a.previewExo.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("Notícias Brasil", a.txtInfoNome.getText().toString());
        assertEquals(View.VISIBLE, a.infoBanner.getVisibility());
    }

    @Test
    public void fastCategoryMovesOpenOnlyTheLastOne() throws Exception {
        LiveActivity a = start(new Intent(app, LiveActivity.class));
        idle(200);
        // Position 1 and then 3 are selected 20 ms apart. lastCategoryPos follows each move, but
        // after the pause only position 3, the football category, is opened.
        a.listCategorias.setSelection(1);
        idle(20);
        assertEquals(1, a.lastCategoryPos);
        a.listCategorias.setSelection(3);
        idle(20);
        assertEquals(3, a.lastCategoryPos);
        idle(500);
        LoginBackend.await(() -> a.listCanais.getAdapter() == a.jogosAdapter);
        assertEquals("Jogos de Futebol", a.lastOpenedCatReal);
    }

    @Test
    public void blockedCategoryOpensOnlyWithTheAdultPin() throws Exception {
        LiveActivity a = start(new Intent(app, LiveActivity.class));
        // Row 2 is the blocked adult category, and clicking it shows the PIN dialog.
        clickRow(a.listCategorias, 2);
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        edit(pin.getWindow().getDecorView()).setText("1111");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals("PIN incorreto", ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.listCanais.getCount());
        assertEquals("🔒 Categoria bloqueada (aperte OK para liberar)", a.emptyRightHint.getText().toString());

        // With the right PIN the channel appears and the category row loses its lock prefix.
        clickRow(a.listCategorias, 2);
        pin = ShadowAlertDialog.getLatestAlertDialog();
        edit(pin.getWindow().getDecorView()).setText("4321");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginBackend.await(() -> rows(a.listCanais).equals(List.of("NOITE ADULTA")));
        assertEquals("Adultos +18", rows(a.listCategorias).get(2));
    }

    @Test
    public void searchFindsChannelsByPartOfTheName() throws Exception {
        LiveActivity a = start(new Intent(app, LiveActivity.class));
        a.inputBuscar.requestFocus();
        // A lowercase fragment matches Esporte Total HD but not Futebol Ao Vivo in the same
        // category. Clearing the text restores the first category and leaves search mode.
        a.inputBuscar.setText("esporte");
        LoginBackend.await(() -> rows(a.listCanais).equals(List.of("ESPORTE TOTAL HD")));
        a.inputBuscar.setText("novela");
        LoginBackend.await(() -> a.emptyRightHint.getVisibility() == View.VISIBLE);
        assertEquals("Nenhum canal encontrado", a.emptyRightHint.getText().toString());
        assertEquals(0, a.listCanais.getCount());
        a.inputBuscar.setText("");
        LoginBackend.await(() -> rows(a.listCanais).equals(List.of("JORNAL 24 HORAS", "NOTÍCIAS BRASIL")));
        assertFalse(a.emModoBusca);
    }

    @Test
    public void footballCategoryListsTheGamesAndOpensTheirChannel() throws Exception {
        LiveActivity a = start(new Intent(app, LiveActivity.class));
        clickRow(a.listCategorias, 3);
        LoginBackend.await(() -> a.listCanais.getAdapter() == a.jogosAdapter && a.listCanais.getChildCount() == 1);
        View row = a.listCanais.getChildAt(0);
        assertEquals("Copa do Brasil", ((TextView) row.findViewById(R.id.txtLiga)).getText().toString());
        assertEquals("Vasco", ((TextView) row.findViewById(R.id.txtTimeCasa)).getText().toString());
        assertEquals("Bahia", ((TextView) row.findViewById(R.id.txtTimeFora)).getText().toString());
        assertEquals("Esporte Total", ((TextView) row.findViewById(R.id.txtCanal)).getText().toString());
        // Listing the game must not raise any toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        row.performClick();
        Intent next = started(a);
        // The game's channel name Esporte Total resolves to Esporte Total HD's stream, id 201.
        assertEquals(P + "201.ts", next.getStringExtra("url"));
        assertEquals("Esporte Total", next.getStringExtra("canal_nome"));

        // Once the screen is destroyed, its games stop refreshing every 30 s.
        controller.pause().stop().destroy();
        controller = null;
        // An array cell, so the anonymous observer can increment it.
        int[] refreshes = {0};
        a.jogosAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        // 65 s of looper time spans two 30 s periods, yet no refresh may reach the adapter.
        idle(65000);
        assertEquals(0, refreshes[0]);
    }

    /**
     * A channel's cached now-playing line, due for its soft refresh, stays on the row and on disk
     * when the refresh can't reach the guide (epg-api.example doesn't resolve here).
     */
    @Test
    public void cachedNowPlayingStaysWhenItsRefreshFails() throws Exception {
        // Keys are the lowercase channel name plus a suffix. The entry started 10 minutes ago,
        // ends in 50, and was fetched 5 minutes ago.
        SharedPreferences epg = app.getSharedPreferences("live_adapter_epg_cache_v2", 0);
        long now = System.currentTimeMillis();
        epg.edit().putString("jornal 24 horas_text", "Jornal da Manhã").putLong("jornal 24 horas_start", now - 600000)
                .putLong("jornal 24 horas_end", now + 3000000).putLong("jornal 24 horas_fetched", now - 300000).commit();
        LiveActivity a = start(new Intent(app, LiveActivity.class));
        assertTrue(rows(a.listCanais).toString(), rows(a.listCanais).get(0).contains("Jornal da Manhã"));
        // Waits up to 20 rounds of about 100 ms for a refresh to move fetched past now; if none
        // does, the loop just ends.
        for (int i = 0; i < 20 && epg.getLong("jornal 24 horas_fetched", 0) < now; i++) {
            Thread.sleep(100);
            idle(10);
        }
        // The failed refresh must leave both the stored text and the row's text intact.
        assertEquals("Jornal da Manhã", epg.getString("jornal 24 horas_text", ""));
        assertTrue(rows(a.listCanais).toString(), rows(a.listCanais).get(0).contains("Jornal da Manhã"));
    }
}
