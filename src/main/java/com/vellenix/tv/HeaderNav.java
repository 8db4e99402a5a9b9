/*
 * Wires the shared top navigation bar of an activity: four required tab views, plus an optional
 * update button, an optional settings button and an optional sync check-mark icon. setup marks the
 * current tab as selected and attaches tab click and DPAD/Enter key handlers, which all lead into
 * navigateTo. It also starts a HeaderSyncPoller on the main looper, which shows the check mark
 * once a download completes. Navigation records the last screen in AppState, opens the target
 * activity and finishes the current one. The update button resets the shared "iptv" download flags
 * before starting M3UCacheService.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public final class HeaderNav {

    // -------------------- CONSTANTES --------------------
    public static final String CANAIS = "canais";
    public static final String FILMES = "filmes";
    public static final String INICIO = "inicio";
    public static final String SERIES = "series";

    /**
     * Single shared instance; the static handlers call through it because markSelected,
     * navigateTo, openConfig and startUpdate are private instance methods.
     */
    public static final HeaderNav INSTANCE = new HeaderNav();

    private HeaderNav() {}

    // -------------------- SETUP --------------------
    public final void setup(final Activity activity, final String selected) {
        final TextView navInicio;
        final TextView navCanais;
        final TextView navFilmes;
        final TextView navSeries;
        final View btnUpdate;
        final View btnConfig;
        final ImageView imgSyncOk;
        final Handler uiHandler;

        // The four tabs are required: if any one is missing from the layout, setup returns before
        // marking or wiring anything, so a screen without the header is left untouched.
        navInicio = (TextView) activity.findViewById(R.id.navInicio);
        if (navInicio == null) return;

        navCanais = (TextView) activity.findViewById(R.id.navCanais);
        if (navCanais == null) return;

        navFilmes = (TextView) activity.findViewById(R.id.navFilmes);
        if (navFilmes == null) return;

        navSeries = (TextView) activity.findViewById(R.id.navSeries);
        if (navSeries == null) return;

        // The update button, settings button and sync icon are optional; each null check below
        // skips only that one piece.
        btnUpdate = (ImageButton) activity.findViewById(R.id.btnUpdate);
        btnConfig = (ImageButton) activity.findViewById(R.id.btnConfig);
        imgSyncOk = (ImageView) activity.findViewById(R.id.imgSyncOk);
        // Handler on the main looper, shared by the poller and its delayed hide, so all view
        // changes made through it run on the UI thread.
        uiHandler = new Handler(Looper.getMainLooper());

        // One tab gets the selected state when selected matches a tab id; an unknown id leaves all
        // four unselected.
        this.markSelected(selected, navInicio, "inicio");
        this.markSelected(selected, navCanais, "canais");
        this.markSelected(selected, navFilmes, "filmes");
        this.markSelected(selected, navSeries, "series");
        // Each lambda captures selected, so tapping the tab of the current screen still reaches
        // navigateTo, which then does nothing.
        navInicio.setOnClickListener(v -> onHomeClick(selected, activity, v));
        navCanais.setOnClickListener(v -> onLiveClick(selected, activity, v));
        navFilmes.setOnClickListener(v -> onMoviesClick(selected, activity, v));
        navSeries.setOnClickListener(v -> onSeriesClick(selected, activity, v));
        if (btnUpdate != null) {
            btnUpdate.setOnClickListener(v -> onUpdateClick(activity, imgSyncOk, v));
        }
        if (btnConfig != null) {
            btnConfig.setOnClickListener(v -> onConfigClick(activity, v));
        }
        // DPAD_CENTER ou ENTER abre a aba focada
        TextView[] tabViews = {navInicio, navCanais, navFilmes, navSeries};
        // Matched to tabViews by index; each key listener captures its own tab id through the
        // final local below.
        String[] tabIds = {"inicio", "canais", "filmes", "series"};
        for (int i = 0; i < tabViews.length; i++) {
            final String tab = tabIds[i];
            tabViews[i].setOnKeyListener((v, keyCode, event) -> onTabKey(selected, tab, activity, v, keyCode, event));
        }
        // selected must be non-null here. Only on the home screen is a left-focus chain set, from
        // series back to inicio, so DPAD left walks the tabs in order.
        if (selected.equals("inicio")) {
            navCanais.setNextFocusLeftId(navInicio.getId());
            navFilmes.setNextFocusLeftId(navCanais.getId());
            navSeries.setNextFocusLeftId(navFilmes.getId());
        }
        // The poller runs right away and then reschedules itself every 600 ms, so each setup call
        // adds another polling loop on this handler.
        uiHandler.post(new HeaderSyncPoller(activity, imgSyncOk, uiHandler));
    }

    // -------------------- HANDLERS --------------------
    static void onHomeClick(String selected, Activity activity, View v) {
        INSTANCE.navigateTo(selected, activity, INICIO);
    }

    static void onLiveClick(String selected, Activity activity, View v) {
        INSTANCE.navigateTo(selected, activity, CANAIS);
    }

    static void onMoviesClick(String selected, Activity activity, View v) {
        INSTANCE.navigateTo(selected, activity, FILMES);
    }

    static void onSeriesClick(String selected, Activity activity, View v) {
        INSTANCE.navigateTo(selected, activity, SERIES);
    }

    static boolean onTabKey(String selected, String tab, Activity activity, View v, int keyCode, KeyEvent event) {
        // Only key-down is handled; the matching key-up returns false, so one press triggers one
        // navigation.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            INSTANCE.navigateTo(selected, activity, tab);
            // Returning true marks the key as handled; any other key returns false and falls
            // through to normal focus movement.
            return true;
        }
        return false;
    }

    static void onUpdateClick(Activity activity, ImageView imgSyncOk, View v) {
        INSTANCE.startUpdate(activity, imgSyncOk);
    }

    static void onConfigClick(Activity activity, View v) {
        INSTANCE.openConfig(activity);
    }

    // -------------------- FUNÇÕES INTERNAS --------------------
    private final void markSelected(String selected, TextView view, String tab) {
        // Uses tab.equals, so a null selected simply leaves the view unselected.
        view.setSelected(tab.equals(selected));
    }

    private final void navigateTo(String selected, Activity activity, String target) {
        // Choosing the tab of the current screen is a no-op: no activity is started and none is
        // finished.
        if (target.equals(selected)) return;
        Class<?> cls = HomeActivity.class;
        // Defaults to HomeActivity, which covers inicio and any unrecognised target. Example:
        // target "series" picks SeriesActivity, while target "inicio" keeps HomeActivity.
        switch (target) {
            case FILMES: cls = MoviesActivity.class; break;
            case CANAIS: cls = LiveActivity.class; break;
            case SERIES: cls = SeriesActivity.class; break;
        }
        // The stored last-screen name uses different words from the tab ids: canais becomes live,
        // filmes becomes movies, series stays series, and anything else becomes home.
        AppState.INSTANCE.setUltimaTela(target.equals(CANAIS) ? "live" : target.equals(FILMES) ? "movies" : target.equals(SERIES) ? "series" : "home");
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the task and
        // removes activities above it; the current activity is then finished so it does not stay
        // behind the new one.
        activity.startActivity(new Intent(activity, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        activity.finish();
    }

    private final void openConfig(Activity activity) {
        try {
            // Any exception from the launch is discarded, so a failure leaves the user on the
            // current screen with no message.
            activity.startActivity(new Intent(activity, ConfigActivity.class));
        } catch (Exception e) {
        }
    }

    private final void startUpdate(Activity activity, ImageView imgSyncOk) {
        try {
            // Flags are written before the service starts. The cache is marked not ready, the
            // percent is reset to 0, download_running is set and download_just_finished is
            // cleared, so HeaderSyncPoller cannot show a stale check mark.
            SharedPreferences cacheFlags = activity.getSharedPreferences("iptv", Context.MODE_PRIVATE);
            cacheFlags.edit().putBoolean("cache_pronto", false).putBoolean("download_running", true)
                    .putBoolean("download_just_finished", false).putInt("download_percent", 0).apply();
            Intent intent = new Intent(activity, M3UCacheService.class);
            activity.startService(intent);
            // Only HomeActivity starts its own completion monitor here.
            if (activity instanceof HomeActivity) ((HomeActivity) activity).monitorarAtualizacaoFinal();
            Toast.makeText(activity, "Atualizando lista...", Toast.LENGTH_SHORT).show();
            // The check mark is hidden as the new download begins; the poller shows it again once
            // download_running is false and download_just_finished is true.
            if (imgSyncOk != null) imgSyncOk.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

}
