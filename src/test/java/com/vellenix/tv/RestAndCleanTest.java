/*
 * Two flows are checked under Robolectric. The first is the rest button on the series and movies
 * screens, which opens TelaDescansoActivity: its window stays lit through 59 s of main-looper
 * time, then drops to zero brightness and clears keep-screen-on. The second is the logout from
 * HomeActivity, whose confirmation starts DBCleanService. That test seeds prefs, table rows and
 * files, runs the service's intent on this thread, and then checks that catalogue rows, catalogue
 * files and session keys are gone while an unrelated file survives.
 */
package com.vellenix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screensaver from the rest buttons, and the clean service that the logout starts. */
@RunWith(RobolectricTestRunner.class)
public class RestAndCleanTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void restButtonsOpenTheScreensaverThatGoesDarkAndBackLeavesIt() {
        // Both screens must start the same activity, but only the movies intent is kept, so the
        // rest screen is built from the extras a real screen sends.
        SeriesActivity series = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        series.findViewById(R.id.btnAgendarDescanso).performClick();
        assertEquals(TelaDescansoActivity.class.getName(), shadowOf(series).getNextStartedActivity().getComponent().getClassName());
        MoviesActivity movies = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        movies.findViewById(R.id.btnAgendarDescanso).performClick();
        Intent next = shadowOf(movies).getNextStartedActivity();
        assertEquals(TelaDescansoActivity.class.getName(), next.getComponent().getClassName());

        TelaDescansoActivity rest = Robolectric.buildActivity(TelaDescansoActivity.class, next).setup().get();
        // After 59 s of looper time keep-screen-on must still be set; the next idleFor of 1 s
        // crosses the 60 s mark, where brightness must be 0 and the flag cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue((rest.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, rest.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(0, rest.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On the dark screen, Back must finish the activity, not just bring the light back.
        rest.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(rest.isFinishing());
    }

    @Test
    public void logoutCleansTheCatalogueTheListFilesAndTheSession() throws Exception {
        // server_base is a loopback address on which no server is started in this test; the other
        // keys form the session and cache state the logout must clear.
        SharedPreferences iptv = app.getSharedPreferences("iptv", 0);
        iptv.edit().putString("server_base", "http://127.0.0.1:9").putString("host", "http://panel").putString("user", "demo")
                .putString("pass", "demo123").putBoolean("cache_pronto", true).putLong("last_auto_home_update_at", System.currentTimeMillis()).commit();
        SQLiteDatabase db = new IPTVDb(app).getWritableDatabase();
        // One row per catalogue table with only url set; the series table gets its own columns
        // below.
        for (String table : new String[] {"live", "movies", "episodes"}) {
            ContentValues v = new ContentValues();
            v.put("url", "http://panel/" + table);
            db.insert(table, null, v);
        }
        ContentValues s = new ContentValues();
        s.put("serie", "Hospital Central");
        s.put("series_id", "2001");
        db.insert("series", null, s);
        // Three files in the files dir and one in the cache dir must be deleted; notas.txt is the
        // control that must be left.
        File[] files = {new File(app.getFilesDir(), "lista.m3u"), new File(app.getFilesDir(), "cache_live.json"),
                new File(app.getFilesDir(), "epg.xml"), new File(app.getCacheDir(), "poster.jpg")};
        for (File f : files) java.nio.file.Files.writeString(f.toPath(), "x");
        File kept = new File(app.getFilesDir(), "notas.txt");
        java.nio.file.Files.writeString(kept.toPath(), "x");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.btnSairConta.performClick();
        // Confirms the logout dialog; the idle then runs whatever the confirmation posted to the
        // main looper before the started services are read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService pops intents in start order, so this loop discards other services
        // until it reaches DBCleanService's intent.
        Intent clean = shadowOf(app).getNextStartedService();
        while (clean != null && !clean.getComponent().getClassName().equals(DBCleanService.class.getName())) clean = shadowOf(app).getNextStartedService();
        // An intent service does not run by itself here; create followed by handleIntent runs its
        // work synchronously on the test thread.
        Robolectric.buildIntentService(DBCleanService.class, clean).create().handleIntent();

        IPTVRepo repo = new IPTVRepo(app);
        // Episodes are counted through the repo and the other three tables with raw counts; the
        // table name is the assertion message.
        assertEquals(0, repo.countEpisodes());
        for (String table : new String[] {"live", "movies", "series"}) {
            try (android.database.Cursor c = repo.getReadableDatabase().rawQuery("SELECT count(*) FROM " + table, null)) {
                c.moveToFirst();
                assertEquals(table, 0, c.getInt(0));
            }
        }
        for (File f : files) assertFalse(f.getName(), f.exists());
        assertTrue(kept.exists());
        // The session host is removed. cache_pronto must read false even though the default passed
        // here is true, so a removed key would fail this check. download_phase must be done.
        assertNull(iptv.getString("host", null));
        assertFalse(iptv.getBoolean("cache_pronto", true));
        assertEquals("done", iptv.getString("download_phase", ""));
    }
}
