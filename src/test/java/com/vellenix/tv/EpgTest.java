/*
 * Robolectric tests for the XMLTV guide: a local HTTP server answers /epg.php with a guide built
 * from the field `from` and answers every other path with a stub body, and setUp points the "iptv"
 * preferences at it. downloadGuide runs EPGCacheService, EpgUpdateService and EpgIndexService by
 * hand, in that order, checking that each one starts the next. The tests then read the epg table,
 * the JSON cache repository, the guide viewer, and the player's schedule popups and alarms.
 * Background work is let through by pumping the main looper with real sleeps between steps.
 * guide() reads `from` on every request, so a test that changes `from` before downloading changes
 * what is served.
 */
package com.vellenix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.vellenix.tv.LoginBackend.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * The panel's XMLTV guide (epg.php of an in-test panel, one channel "Canal Teste" with 10-minute
 * programmes from `from`), its two pipelines, the guide viewer and scheduling from the live player.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved here so tearDown can restore the default time zone after the viewer test changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private HttpServer panel;
    private String host;
    /**
     * Start of programme 0 in epoch milliseconds, read by guide() on each request.
     */
    private long from;

    @Before
    public void setUp() throws Exception {
        // Sets the shadowed clock to real wall time, so code that reads time through SystemClock
        // agrees with the System.currentTimeMillis values the tests compare against.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Rounds now down to a 10-minute boundary and then goes back 30 minutes: at 12:37:20 this
        // gives 12:00:00. Programmes 0–2 are then past, programme 3 starts at the rounded now
        // (12:30), and the 40 programmes run to 18:40.
        from = System.currentTimeMillis() / 600_000 * 600_000 - 1_800_000;
        // Port 0 lets the system choose a free port, which is read back below to build `host`.
        panel = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        panel.createContext("/", x -> {
            // The guide is rebuilt per request from the current `from`; every other path, such as
            // /live/1.ts, gets a fixed byte body.
            byte[] b = x.getRequestURI().getPath().equals("/epg.php") ? guide().getBytes(StandardCharsets.UTF_8) : "stream".getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        panel.start();
        host = "http://127.0.0.1:" + panel.getAddress().getPort();
        // commit() writes synchronously, so the panel address and credentials are stored before
        // any service reads them.
        app.getSharedPreferences("iptv", 0).edit().putString("host", host).putString("user", "demo").putString("pass", "demo123").commit();
    }

    @After
    public void tearDown() {
        panel.stop(0);
        // Restores the time zone saved at construction.
        TimeZone.setDefault(zone);
    }

    private String guide() {
        // "+0000" is literal text in this pattern, not an offset field, so each time is UTC wall
        // time followed by that fixed suffix; the offset test swaps the suffix textually.
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMddHHmmss +0000").withZone(ZoneOffset.UTC);
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n"
                + "<channel id=\"teste.br\"><display-name>Canal Teste</display-name></channel>\n");
        // 40 back-to-back 10-minute programmes: the stop of programme i equals the start of
        // programme i+1.
        for (int i = 0; i < 40; i++) {
            long s = from + i * 600_000L;
            b.append("<programme start=\"").append(f.format(Instant.ofEpochMilli(s))).append("\" stop=\"")
                    .append(f.format(Instant.ofEpochMilli(s + 600_000))).append("\" channel=\"teste.br\"><title>Programa ")
                    .append(i).append("</title><desc>Descrição do programa ").append(i).append(".</desc></programme>\n");
        }
        return b.append("</tv>\n").toString();
    }

    /** What the catalogue's indexer starts once the catalogue is in: EPGCacheService, which starts the table's pipeline. */
    private void downloadGuide() {
        // handleIntent runs the service's work synchronously, while services it starts are only
        // recorded, so each next service is asserted by class and then run here.
        Robolectric.buildIntentService(EPGCacheService.class, new Intent(app, EPGCacheService.class)).create().handleIntent();
        assertEquals(EpgUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildIntentService(EpgUpdateService.class, new Intent(app, EpgUpdateService.class)).create().handleIntent();
        assertEquals(EpgIndexService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildIntentService(EpgIndexService.class, new Intent(app, EpgIndexService.class)).create().handleIntent();
    }

    /**
     * Returns column 0 of the first row, which suits the single-row count(*) queries used here.
     */
    private int count(String sql) {
        try (Cursor c = new IPTVDb(app).getReadableDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static void pass(long ms) throws InterruptedException {
        // Advances the main looper in 100 ms steps with a 15 ms real sleep per step, so background
        // threads can post results; pass(300) takes three steps.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(15);
        }
    }

    /** A remote key to the window of v (the activity's or a popup's). */
    private static void key(View v, int code) throws InterruptedException {
        View root = v.getRootView();
        ViewRootImpl impl = root.getViewRootImpl();
        // Gives the window focus when it lacks it, so the key is dispatched to the window's
        // focused view as on a device.
        if (!root.hasWindowFocus()) ((ShadowViewRootImpl) Shadow.extract(impl)).callWindowFocusChanged(true);
        // A DOWN then an UP event make one press; pass(300) afterwards lets the work posted by the
        // handler run.
        impl.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        impl.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        pass(300);
    }

    private static ListView popupList() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's list is read as the third child of its content view.
        return (ListView) ((ViewGroup) p.getContentView()).getChildAt(2);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private PlayerActivityTv player() throws InterruptedException {
        // Leaving touch mode lets list rows hold selection, so DPAD keys move the selection the
        // way a TV remote does.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Intent i = new Intent(app, PlayerActivityTv.class).putExtra("url", host + "/live/1.ts").putExtra("canal_nome", "Canal Teste");
        PlayerActivityTv tv = Robolectric.buildActivity(PlayerActivityTv.class, i).setup().get();
        // Points the player's guide requests at the in-test panel.
        tv.setNODE_EPG_BASE(host);
        pass(500);
        return tv;
    }

    /** Opens the player's schedule list (the programmes still to start) and schedules its row `row` with OK. */
    private PlayerActivityTv.EPGItem schedule(PlayerActivityTv tv, int row) throws InterruptedException {
        tv.findViewById(R.id.btnAgendar).performClick();
        ListView list = popupList();
        // Waits until the list has loaded enough rows to reach `row`, since the popup fills
        // asynchronously.
        await(() -> list.getCount() > row);
        for (int i = 0; i < row; i++) key(list, KeyEvent.KEYCODE_DPAD_DOWN);
        PlayerActivityTv.EPGItem item = (PlayerActivityTv.EPGItem) list.getSelectedItem();
        // Only programmes that have not started are expected in this list.
        assertTrue(item.getStartTime() > System.currentTimeMillis());
        key(list, KeyEvent.KEYCODE_ENTER);
        return item;
    }

    @Test
    public void guideGoesIntoTheJsonCacheAndTheEpgTable() throws Exception {
        downloadGuide();
        // The guide's channel id, not its display name, is stored as channel_name.
        assertEquals(40, count("SELECT count(*) FROM epg WHERE channel_name='teste.br'"));
        // One file for both pipelines.
        assertTrue(new File(app.getFilesDir(), "epg.xml").length() > 5000);
        // The lookup name carries an " HD" suffix absent from the guide's display name "Canal
        // Teste", yet all 40 programmes are expected back.
        List<EPGCacheRepo.EPGItemLocal> programas = new EPGCacheRepo(app).getProgramsForChannel("Canal Teste HD");
        assertEquals(40, programas.size());
        assertEquals("Programa 3", programas.get(3).getTitle());
        // Programme 3 starts three 10-minute slots after `from`.
        assertEquals(from + 1_800_000, programas.get(3).getStartTime());
    }

    @Test
    public void aMalformedGuideFileLeavesTheTableAndDoesNotCrash() throws Exception {
        downloadGuide();
        File xml = new File(app.getFilesDir(), "epg.xml");
        // Replaces the closing tag with a truncated programme, leaving the file malformed;
        // reindexing it must keep the 40 rows from the first run.
        java.nio.file.Files.writeString(xml.toPath(), guide().replace("</tv>", "<programme start=\"2"));
        Robolectric.buildIntentService(EpgIndexService.class, new Intent(app, EpgIndexService.class)).create().handleIntent();
        assertEquals(40, count("SELECT count(*) FROM epg"));
    }

    @Test
    public void guideTimesWithAnOffsetAreStoredAsTheirInstant() throws Exception {
        File xml = new File(app.getFilesDir(), "epg.xml");
        // Without downloadGuide, only this written file is indexed.
        java.nio.file.Files.writeString(xml.toPath(), guide().replace(" +0000", " -0300"));
        Robolectric.buildIntentService(EpgIndexService.class, new Intent(app, EpgIndexService.class)).create().handleIntent();
        // Each programme starts three hours after the same wall time in UTC.
        assertEquals(40, count("SELECT count(*) FROM epg WHERE start_time>=" + (from + 3 * 3_600_000L)));
    }

    @Test
    public void viewerListsChannelsWithLocalTimesAndCopiesAProgramme() throws Exception {
        // Local times in the viewer are rendered in this zone, which is three hours behind UTC at
        // the fixed instant used below.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        // A fixed instant on the hour: programme 1 at 23:10 UTC appears as 20:10 in the zone set
        // above.
        from = Instant.parse("2026-01-10T23:00:00Z").toEpochMilli();
        downloadGuide();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        EpgViewerActivity viewer = Robolectric.buildActivity(EpgViewerActivity.class).setup().get();
        ListView list = viewer.findViewById(R.id.listEpg);
        pass(200);
        assertEquals(1, list.getCount());
        assertEquals("teste.br", list.getAdapter().getItem(0));
        // ENTER on the channel row replaces the channel list with that channel's 40 programmes.
        key(list, KeyEvent.KEYCODE_ENTER);
        assertEquals(40, list.getCount());
        // The list is at its top, so child 1 is programme 1.
        View row = list.getChildAt(1);
        assertEquals("20:10 - 20:20", ((TextView) row.findViewById(R.id.txtTime)).getText().toString());
        // DOWN moves the selection from programme 0 to programme 1, which ENTER then copies to the
        // clipboard.
        key(list, KeyEvent.KEYCODE_DPAD_DOWN);
        key(list, KeyEvent.KEYCODE_ENTER);
        assertEquals("EPG copiado", ShadowToast.getTextOfLatestToast());
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals("Canal: teste.br\nHorário: 20:10 - 20:20\nPrograma: Programa 1\nDescrição: Descrição do programa 1.", copied);
        // BACK returns the list from programmes to the single channel.
        key(list, KeyEvent.KEYCODE_BACK);
        assertEquals(1, list.getCount());
    }

    @Test
    public void aProgrammeScheduledFromThePlayerIsListedAndItsAlarmOpensThePlayer() throws Exception {
        downloadGuide();
        PlayerActivityTv tv = player();
        PlayerActivityTv.EPGItem item = schedule(tv, 1);
        await(() -> alarms().size() == 1);
        assertEquals("Agendado: " + tv.formatarHora(item.getStartTime()) + " • " + item.getTitle(), ShadowToast.getTextOfLatestToast());
        // The alarm is set for the programme's start time exactly.
        assertEquals(item.getStartTime(), alarms().get(0).getTriggerAtMs());

        tv.findViewById(R.id.btnAgendamentos).performClick();
        ListView mine = popupList();
        await(() -> mine.getCount() == 1);
        // Each row of the schedules list shows the channel name in the view with id 9201.
        assertEquals("Canal Teste", ((TextView) mine.getChildAt(0).findViewById(9201)).getText().toString());

        // Firing the alarm should start the player on the scheduled channel's stream and mark the
        // schedule as executed.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarms().get(0));
        pass(300);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivityTv.class.getName(), opened.getComponent().getClassName());
        assertEquals(host + "/live/1.ts", opened.getStringExtra("url"));
        assertEquals("Canal Teste", opened.getStringExtra("canal_nome"));
        await(() -> count("SELECT count(*) FROM epg_agendamentos WHERE status='EXECUTADO'") == 1);
    }

    @Test
    public void aDeletedScheduleLosesItsAlarm() throws Exception {
        downloadGuide();
        PlayerActivityTv tv = player();
        schedule(tv, 0);
        // Two schedules, rows 0 and 2, give two alarms; the remaining alarm after the deletion
        // must be the row-2 programme's.
        PlayerActivityTv.EPGItem kept = schedule(tv, 2);
        await(() -> alarms().size() == 2);
        tv.findViewById(R.id.btnAgendamentos).performClick();
        ListView mine = popupList();
        await(() -> mine.getCount() == 2);
        // ENTER on the first entry asks for confirmation; the positive button removes that entry
        // and its alarm.
        key(mine, KeyEvent.KEYCODE_ENTER);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> mine.getCount() == 1 && alarms().size() == 1);
        assertEquals("Agendamento removido", ShadowToast.getTextOfLatestToast());
        assertEquals(kept.getStartTime(), alarms().get(0).getTriggerAtMs());
    }

    @Test
    public void aProgrammeWithoutAnEndIsRefused() throws Exception {
        PlayerActivityTv tv = player();
        java.util.ArrayList<PlayerActivityTv.EPGItem> futuros = new java.util.ArrayList<>();
        // An end time of 0 makes the programme lack an end; the click handler is called directly
        // with null view arguments for position 0.
        futuros.add(new PlayerActivityTv.EPGItem("Sem fim", System.currentTimeMillis() + 600_000, 0));
        PlayerActivityTv.onScheduleListItemClick(futuros, tv, null, null, null, 0, 0);
        await(() -> "Erro ao agendar".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(alarms().isEmpty());
        // A refused schedule leaves no alarm and no stored row.
        assertTrue(new IPTVRepo(app).listarAgendamentosEPG().isEmpty());
    }

    @Test
    public void afterABootTheSavedSchedulesAreArmedAgain() throws Exception {
        long inicio = System.currentTimeMillis() + 3_600_000;
        // Saved straight through the repository, so no alarm exists until the boot broadcast
        // re-arms it from storage.
        new IPTVRepo(app).salvarAgendamentoEPG("Canal Teste", "", host + "/live/1.ts", "Programa", inicio, inicio + 600_000);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> alarms().size() == 1);
        assertEquals(inicio, alarms().get(0).getTriggerAtMs());
    }
}
