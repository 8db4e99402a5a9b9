/*
 * Tests recording from the TV player, the recordings list and the recording player under
 * Robolectric. setUp starts a local HttpServer on a thread pool, points server_base at it, fixes
 * the Recordings folder that tests write to and check, and turns touch mode off so keys act as
 * from a remote. Helpers send key events through the window root, advance the main looper in 100
 * ms steps with short real sleeps so background threads run, pick popup options by text and create
 * recording files with a chosen size and modification time. Files in dir are read straight from
 * disk to check what the screens kept, renamed or deleted.
 */
package com.vellenix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.vellenix.tv.LoginBackend.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * Recordings: the live player records the channel on screen (an in-test server stands for the
 * panel: /live/long.ts gives 200,000 bytes at once and then a trickle until the client hangs up,
 * /live/short.ts 2,000 bytes and ends), the recordings list and the recording player.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * The app's external Movies folder plus "Recordings": the tests expect saved recordings here
     * and put the files for the list here.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a request be served while the long stream's handler is still sleeping
        // between writes, which can last about 20 s.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app.getSharedPreferences("iptv", 0).edit().putString("server_base", base).commit();
        dir = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Recordings");
        // With touch mode off the list keeps a selected row, which ENTER, DPAD_DOWN and DEL act
        // on.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void answer(HttpExchange x) throws java.io.IOException {
        String path = x.getRequestURI().getPath();
        boolean live = path.equals("/live/long.ts");
        // Paths other than the two streams get a 404 with no body.
        if (!live && !path.equals("/live/short.ts")) {
            x.sendResponseHeaders(404, -1);
            x.close();
            return;
        }
        // A length of 0 sends no length header, so the client reads until the stream is closed.
        x.sendResponseHeaders(200, 0);
        try (OutputStream out = x.getResponseBody()) {
            out.write(new byte[live ? 200_000 : 2_000]);
            out.flush();
            // The long stream then writes up to 200 more 188-byte chunks 100 ms apart, 37,600
            // bytes over about 20 s; the short one ends after its first write.
            for (int i = 0; live && i < 200; i++) {
                Thread.sleep(100);
                out.write(new byte[188]);
                out.flush();
            }
        } catch (Exception hungUp) {
            // the client closed the stream
        }
    }

    /**
     * Advances the looper in 100 ms steps, rounding up: pass(200) is 2 steps, pass(2_100) is 21
     * steps.
     */
    private static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** A remote key to the window that has the focus, as the TV box sends it. */
    private static void key(Activity a, int code) throws InterruptedException {
        // Events go through the ViewRootImpl, so they reach whatever view in the window has focus.
        View decor = a.getWindow().getDecorView();
        ViewRootImpl root = decor.getViewRootImpl();
        // Without window focus the root would not route key events, so focus is granted through
        // the shadow first.
        if (!decor.hasWindowFocus()) ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Gives the key's effects 200 ms of looper time.
        pass(200);
    }

    /**
     * Takes the first view in the popup whose text contains the given text; it throws if none
     * matches.
     */
    private static View option(PopupWindow popup, String text) {
        ArrayList<View> found = new ArrayList<>();
        popup.getContentView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * The file holds only zero bytes; the modification time is set so the list's order is known in
     * advance.
     */
    private File recording(String name, int bytes, long modified) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        f.setLastModified(modified);
        return f;
    }

    private static String row(RecordingsActivity ra, int i, int id) {
        // In a row, view 1002 holds the file name and view 1003 a detail text ending with the
        // size.
        return ((TextView) ra.listView.getChildAt(i).findViewById(id)).getText().toString();
    }

    private PlayerActivityTv player(String id, String nome) {
        // The id picks the stream: "long" or "short" map to the server's two paths.
        Intent i = new Intent(app, PlayerActivityTv.class).putExtra("url", base + "/live/" + id + ".ts").putExtra("canal_nome", nome);
        return Robolectric.buildActivity(PlayerActivityTv.class, i).setup().get();
    }

    @Test
    public void thePlayerRecordsTheChannelUntilStoppedAndDropsAStreamThatGivesTooFewBytes() throws Exception {
        PlayerActivityTv tv = player("long", "Canal Teste");
        key(tv, KeyEvent.KEYCODE_MEDIA_RECORD);
        // MEDIA_RECORD opens a popup of durations, and choosing one starts recording at once.
        option(shadowOf(app).getLatestPopupWindow(), "Gravar 30 min").performClick();
        assertEquals(View.VISIBLE, tv.findViewById(R.id.recBadge).getVisibility());
        assertEquals("● Gravando", ((TextView) tv.findViewById(R.id.btnGravar)).getText().toString());
        // Past 150,000 bytes, most of the 200,000-byte first burst has been written to the file.
        await(() -> tv.getRecordBytesWritten() > 150_000);
        key(tv, KeyEvent.KEYCODE_MEDIA_RECORD);
        // A second MEDIA_RECORD offers to stop instead.
        option(shadowOf(app).getLatestPopupWindow(), "Parar gravação").performClick();
        await(() -> "Gravação salva ✅".equals(ShadowToast.getTextOfLatestToast()));
        File[] kept = dir.listFiles();
        assertEquals(1, kept.length);
        // The name is the channel name with its space replaced by an underscore, then an 8-digit
        // and a 6-digit number, then .ts.
        assertTrue(kept[0].getName().matches("Canal_Teste_\\d{8}_\\d{6}\\.ts") && kept[0].length() > 150_000);
        assertEquals(View.GONE, tv.findViewById(R.id.recBadge).getVisibility());
        assertEquals("Gravar", ((TextView) tv.findViewById(R.id.btnGravar)).getText().toString());
        tv.finish();

        // The short stream gives only 2,000 bytes, which makes the recording fail as a blocked
        // stream.
        PlayerActivityTv blocked = player("short", "Canal Curto");
        key(blocked, KeyEvent.KEYCODE_MEDIA_RECORD);
        option(shadowOf(app).getLatestPopupWindow(), "Gravar 1 hora").performClick();
        await(() -> "Gravação falhou (stream bloqueado)".equals(ShadowToast.getTextOfLatestToast()));
        // The failed recording leaves no file, so only the first one remains.
        assertEquals(1, dir.listFiles().length);
        assertFalse(blocked.isRecording());
    }

    @Test
    public void theListShowsOpensDeletesAndRescansWhenTheUserComesBack() throws Exception {
        long now = System.currentTimeMillis();
        // The .ts is 60 s older than the .mp4, so it lists second.
        File older = recording("Jogo_A.ts", 300_000, now - 60_000);
        File newer = recording("Jogo_B.mp4", 2_048, now);
        // A .txt in the folder is not listed, so only two rows appear.
        recording("notas.txt", 2_048, now);
        ActivityController<RecordingsActivity> c = Robolectric.buildActivity(RecordingsActivity.class).setup();
        RecordingsActivity ra = c.get();
        await(() -> ra.listView.getChildCount() == 2);
        assertEquals("Jogo_B.mp4", row(ra, 0, 1002));
        // 2,048 / 1,024 gives "2.00 KB"; below, 300,000 / 1,024 gives "292.97 KB".
        assertTrue(row(ra, 0, 1003).endsWith(" • 2.00 KB"));
        assertTrue(row(ra, 1, 1003).endsWith(" • 292.97 KB"));

        // ENTER opens the selected first row, the newer file, passing its full path.
        key(ra, KeyEvent.KEYCODE_ENTER);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordingPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(newer.getAbsolutePath(), open.getStringExtra("file_path"));
        // The file is renamed while the list is stopped; coming back must rescan the folder and
        // show the new name.
        c.pause().stop();
        assertTrue(newer.renameTo(new File(dir, "Final.mp4")));
        c.restart().start().resume();
        await(() -> ra.listView.getChildCount() == 2 && row(ra, 0, 1002).equals("Final.mp4"));

        // DPAD_DOWN selects the older file and DEL asks to delete it, naming it in the message.
        key(ra, KeyEvent.KEYCODE_DPAD_DOWN);
        key(ra, KeyEvent.KEYCODE_DEL);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Jogo_A.ts", shadowOf(ask).getMessage().toString());
        // Confirming removes both the file and its row, then shows a toast.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !older.exists() && ra.listView.getChildCount() == 1);
        assertEquals("Gravação apagada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowHandsMenuToTheListAndItsTouchHeldTwoSecondsAsksToDelete() throws Exception {
        recording("Jogo_A.ts", 300_000, System.currentTimeMillis());
        RecordingsActivity ra = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        await(() -> ra.listView.getChildCount() == 1);
        // Added after the list loaded and 1 s newer, so after the rescan it is first and Jogo_A
        // moves to the second row.
        recording("Jogo_B.ts", 300_000, System.currentTimeMillis() + 1_000);
        // MENU makes the list rescan the folder.
        key(ra, KeyEvent.KEYCODE_MENU);
        await(() -> ra.listView.getChildCount() == 2);

        View second = ra.listView.getChildAt(1);
        long t = SystemClock.uptimeMillis();
        float x = second.getLeft() + 20, y = second.getTop() + second.getHeight() / 2f;
        // A down event inside the second row with no up event, so the touch stays held.
        ra.listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // After 2.1 s of holding, the delete prompt for that row's file is shown.
        pass(2_100);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        assertEquals("Jogo_A.ts", shadowOf(ask).getMessage().toString());
    }

    @Test
    public void theRecordingPlayerPlaysHidesItsBarRenamesAndDeletes() throws Exception {
        File f = recording("Jogo.ts", 4_096, System.currentTimeMillis());
        Intent i = new Intent(app, RecordingPlayerActivity.class).putExtra("file_path", f.getAbsolutePath());
        RecordingPlayerActivity rp = Robolectric.buildActivity(RecordingPlayerActivity.class, i).setup().get();
        await(() -> rp.player.getCurrentMediaItem() != null);
        // The player's media item points at the file's path.
        assertEquals(f.getAbsolutePath(), rp.player.getCurrentMediaItem().localConfiguration.uri.getPath());
        assertEquals(View.VISIBLE, rp.uiBar.getVisibility());
        // The bar hides after 4.1 s without input.
        pass(4_100);
        assertEquals(View.GONE, rp.uiBar.getVisibility());

        key(rp, KeyEvent.KEYCODE_MENU);
        // Item 0 of the MENU dialog renames, and the typed name gets the original .ts extension.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Final");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File renamed = new File(dir, "Final.ts");
        // After the rename the activity's file field points at the new file, and its title shows
        // the new name.
        await(() -> renamed.exists() && !f.exists() && renamed.equals(rp.file));
        assertEquals("Final.ts", rp.txtTitle.getText().toString());

        key(rp, KeyEvent.KEYCODE_MENU);
        // Item 1 deletes; confirming removes the file and closes the player.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !renamed.exists() && rp.isFinishing());
        assertEquals("Gravação apagada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRecordingPlayerRefusesANameTakenAndAFileGone() throws Exception {
        File f = recording("Jogo.ts", 4_096, System.currentTimeMillis());
        File taken = recording("Outro.ts", 4_096, System.currentTimeMillis());
        Intent i = new Intent(app, RecordingPlayerActivity.class).putExtra("file_path", f.getAbsolutePath());
        RecordingPlayerActivity rp = Robolectric.buildActivity(RecordingPlayerActivity.class, i).setup().get();
        key(rp, KeyEvent.KEYCODE_MENU);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Outro");
        // "Outro.ts" already exists, so the rename is refused and neither file changes.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Não foi possível renomear".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(f.exists() && taken.length() == 4_096);

        // A path to a file that does not exist makes the player show an error and finish.
        Intent gone = new Intent(app, RecordingPlayerActivity.class).putExtra("file_path", new File(dir, "Sumiu.ts").getAbsolutePath());
        RecordingPlayerActivity none = Robolectric.buildActivity(RecordingPlayerActivity.class, gone).setup().get();
        await(none::isFinishing);
        assertEquals("Não foi possível abrir", ShadowToast.getTextOfLatestToast());
    }
}
