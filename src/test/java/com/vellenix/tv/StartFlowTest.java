/*
 * These tests check the launch path. InitialSplashActivity chooses LoginActivity or HomeActivity
 * from the saved session and cache_pronto. LoginActivity's auto-login hands off to SplashActivity
 * and M3UCacheService. SplashActivity watches the download_* prefs before opening home or going
 * back to login. A session lives both in UserDB and in the iptv prefs, and LoginBackend supplies a
 * local server and the account credentials.
 */
package com.vellenix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ProgressBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * The iptv prefs are the shared state each test writes to steer the screens.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("iptv", 0);

    /**
     * Saves the session in both places, with empty expiry, name and phone.
     */
    private void saveSession(String dns) {
        new UserDB(RuntimeEnvironment.getApplication()).salvar("aa:bb", dns, LoginBackend.USER, LoginBackend.PASS, "", "", "");
        prefs.edit().putString("host", dns).putString("user", LoginBackend.USER).putString("pass", LoginBackend.PASS).commit();
    }

    /**
     * Screens start the next one after background work, so this waits until an intent is queued
     * and then pops it.
     */
    private static Intent nextStarted(Activity a) throws InterruptedException {
        LoginBackend.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void coldStartOpensLoginWithoutSessionAndHomeWithAReadyOne() throws Exception {
        try (LoginBackend backend = new LoginBackend()) {
            Intent first = nextStarted(Robolectric.buildActivity(InitialSplashActivity.class).setup().get());
            assertEquals(LoginActivity.class.getName(), first.getComponent().getClassName());
            // Without a session, login opens and does not try to sign in by itself.
            assertFalse(first.getBooleanExtra("auto_login", false));

            saveSession(backend.base);
            // With a session and cache_pronto set, the splash goes straight home.
            prefs.edit().putBoolean("cache_pronto", true).commit();
            Intent second = nextStarted(Robolectric.buildActivity(InitialSplashActivity.class).setup().get());
            assertEquals(HomeActivity.class.getName(), second.getComponent().getClassName());
        }
    }

    @Test
    public void savedSessionWithoutCatalogueLogsInAutomatically() throws Exception {
        try (LoginBackend backend = new LoginBackend()) {
            saveSession(backend.base);
            Intent toLogin = nextStarted(Robolectric.buildActivity(InitialSplashActivity.class).setup().get());
            assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
            // A session without cache_pronto makes login sign in by itself, prefilled with the
            // client name the server returns.
            assertTrue(toLogin.getBooleanExtra("auto_login", false));
            assertEquals("Ana", toLogin.getStringExtra("prefill_nome"));

            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
            // A successful sign-in opens the loader, stores the returned host and the password,
            // and starts the catalogue download.
            assertEquals(SplashActivity.class.getName(), nextStarted(login).getComponent().getClassName());
            assertEquals(backend.base, prefs.getString("host", ""));
            assertEquals(LoginBackend.PASS, new UserDB(login).get().get("password"));
            assertEquals(M3UCacheService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void loaderWaitsForTheCatalogueThenOpensHome() throws Exception {
        saveSession("http://panel");
        // The manual web theme must be loaded into HomeWarmCache when home opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("home_cache", 0).edit().putString("theme_mode", "manual").putString("theme_manual", "web").commit();
        prefs.edit().putBoolean("download_running", true).putString("download_phase", "download_jsons").putInt("download_percent", 40).commit();
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // While download_running is true, 2 s of looper time opens nothing, and the bar shows the
        // 40 percent from prefs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(s).getNextStartedActivity());
        assertEquals(40, ((ProgressBar) s.findViewById(R.id.progressSplash)).getProgress());

        // Switching to done with cache_pronto set lets the loader open home.
        prefs.edit().putBoolean("download_running", false).putString("download_phase", "done").putBoolean("cache_pronto", true).commit();
        assertEquals(HomeActivity.class.getName(), nextStarted(s).getComponent().getClassName());
        assertEquals("web", HomeWarmCache.INSTANCE.getTheme());

        // A failed download, with cache_pronto false and download_error set, sends a new loader
        // back to login.
        prefs.edit().putBoolean("cache_pronto", false).putString("download_error", "empty_content").commit();
        SplashActivity failed = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(failed).getComponent().getClassName());
    }
}
