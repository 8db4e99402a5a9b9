/*
 * Full-screen video playback screen driven by the TV remote: it reads a stream URL, title and logo
 * from the launching intent, closes at once if the URL is empty, and otherwise builds an ExoPlayer
 * that resumes from a position saved in SharedPreferences under "movie_pos_" plus the URL. A
 * control bar holds play/pause, 10-second seek, favourite and subtitle buttons and a percentage
 * seek bar. Key presses show the bar, and a delayed runnable hides it, retrying while a time lock
 * or a seek-bar drag is active. Three main-thread handlers share the work: one refreshes the seek
 * bar, time labels and saved position every 900 ms, one posts a heartbeat form every 10 s through
 * a background thread, and one drives focus and bar hiding. Seeks also save the position, and
 * pause, back, stop and destroy save both the position and a continue-watching entry; onDestroy
 * stops the periodic loops before releasing the player.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.collect.ImmutableList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The activity owns the player for its whole lifetime: iniciarPlayer creates it from onCreate, and
 * onDestroy releases it and sets it to null, which is why most methods check player for null
 * first.
 */
public final class PlayerActivity extends Activity {

    /**
     * Server base read in onCreate; the heartbeat appends "/api/heartbeat.php" to it, and the
     * first heartbeat is posted 2 s after the player starts.
     */
    private String BASE_URL;

    // ✅ Client reaproveitado
    private final OkHttpClient client;
    {
        // One client serves every heartbeat; the 5 s connect and 6 s read timeouts bound how long
        // each background send can block its thread.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(5L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(6L, TimeUnit.SECONDS);
        client = clientBuilder.build();
    }

    /**
     * Null until iniciarPlayer runs and again after onDestroy; the null checks make late callbacks
     * skip their work.
     */
    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;

    /**
     * Private "PlayerPrefs" store holding one resume position per stream, keyed "movie_pos_" plus
     * the stream URL.
     */
    private SharedPreferences prefs;

    /**
     * Backs the favourite toggle and the continue-watching list; it is built on the application
     * context rather than the activity.
     */
    private IPTVRepo iptvRepo;

    // UI
    private PlayerView playerView;
    private ImageButton btnPlayPause, btnBack, btnForward, btnFavorite, btnSubtitle;
    private SeekBar seekBar;
    private TextView txtCurrentTime, txtTotalTime, txtTitle;
    private ImageView imgCover;
    /**
     * The bar's visibility is the shown or hidden state: the key rules test for not VISIBLE, and
     * the Back rule tests for VISIBLE.
     */
    private LinearLayout barraPlayer;

    /**
     * Glide options for the cover image, built once in this initializer and applied in onCreate.
     */
    private final RequestOptions coverOptions;
    {
        // Rounds the corners with a 28-pixel radius and turns off Glide's load animation.
        BaseRequestOptions<?> opts = new RequestOptions()
                .transform(new RoundedCorners(28))
                .dontAnimate();

        // Because opts is typed BaseRequestOptions<?>, the chained call returns a wildcard type
        // and has to be cast back to RequestOptions.
        coverOptions = (RequestOptions) opts.disallowHardwareConfig();
    }

    /**
     * Intent values: onCreate replaces a missing url or logo with "" and a missing title with "Sem
     * título", so later code never sees null here.
     */
    private String streamUrl = "";
    private String contentTitle = "";
    private String contentLogo = "";
    /**
     * Starts false, so aplicarLegendas disables text tracks until the subtitle button is pressed.
     */
    private boolean subtitlesEnabled = false;

    // ✅ gesto seekbar
    private boolean seekIsBeingChanged = false;

    // ✅ auto-hide
    private Runnable hideBarRunnable;
    /**
     * Deadline on the SystemClock.elapsedRealtime clock before which the bar may not hide;
     * bloquearOcultarBarra only ever moves it later.
     */
    private long bloqueioOcultarBarraAteMs = 0L;

    /**
     * All three handlers post to the main thread. onDestroy clears the progress and heartbeat
     * handlers entirely, but removes only the hide runnable from uiHandler.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads the intent, finds the views, wires the listeners and then starts playback. The order
     * matters because iniciarPlayer uses playerView and prefs, and the click and key handlers use
     * the views found here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BASE_URL = ApiSessionHelper.INSTANCE.getServerBase(this);
        // Keeps the display awake while this window is shown; playerView.setKeepScreenOn adds the
        // same at view level later.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_player);

        prefs = getSharedPreferences("PlayerPrefs", MODE_PRIVATE);
        iptvRepo = new IPTVRepo(getApplicationContext());

        streamUrl = getIntent().getStringExtra("url");
        if (streamUrl == null) streamUrl = "";

        contentTitle = getIntent().getStringExtra("title");
        if (contentTitle == null) contentTitle = "Sem título";

        contentLogo = getIntent().getStringExtra("logo");
        if (contentLogo == null) contentLogo = "";

        isFullScreen = getIntent().getBooleanExtra("isFullScreen", false);
        // An empty URL ends the activity before any view or player exists; onStop and onDestroy
        // still run, and their save helpers return early because player is null.
        if (streamUrl.isEmpty()) {
            finish();
            return;
        }

        playerView = findViewById(R.id.playerView);

        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnBack = findViewById(R.id.btnBack);
        btnForward = findViewById(R.id.btnForward);
        btnFavorite = findViewById(R.id.btnFavorite);
        btnSubtitle = findViewById(R.id.btnSubtitle);

        txtTitle = findViewById(R.id.txtTitle);
        imgCover = findViewById(R.id.imgCover);

        barraPlayer = findViewById(R.id.barraPlayer);

        seekBar = findViewById(R.id.seekBar);
        txtCurrentTime = findViewById(R.id.txtCurrentTime);
        txtTotalTime = findViewById(R.id.txtTotalTime);

        txtTitle.setText(contentTitle);

        // The cover loads only when a logo URL was passed; otherwise imgCover keeps whatever the
        // layout gives it.
        if (contentLogo.length() > 0) {
            RequestBuilder<Drawable> w = Glide.with(this)
                    .load(contentLogo)
                    .apply(coverOptions);

            w.into(imgCover);
        }

        // Every control gets the same focus background and is focusable, also in touch mode, so
        // the D-pad can land on each one.
        btnPlayPause.setBackground(getResources().getDrawable(R.drawable.bg_focus_tv_red, null));
        btnBack.setBackground(getResources().getDrawable(R.drawable.bg_focus_tv_red, null));
        btnForward.setBackground(getResources().getDrawable(R.drawable.bg_focus_tv_red, null));
        btnFavorite.setBackground(getResources().getDrawable(R.drawable.bg_focus_tv_red, null));
        btnSubtitle.setBackground(getResources().getDrawable(R.drawable.bg_focus_tv_red, null));

        btnPlayPause.setFocusable(true);
        btnBack.setFocusable(true);
        btnForward.setFocusable(true);
        btnFavorite.setFocusable(true);
        btnSubtitle.setFocusable(true);

        btnPlayPause.setFocusableInTouchMode(true);
        btnBack.setFocusableInTouchMode(true);
        btnForward.setFocusableInTouchMode(true);
        btnFavorite.setFocusableInTouchMode(true);
        btnSubtitle.setFocusableInTouchMode(true);

        // Each button goes through a static helper that runs the action and then re-shows the bar;
        // only the subtitle helper passes false, so focus is not pulled to play/pause.
        btnPlayPause.setOnClickListener(v -> onControlClick(this, v));
        btnBack.setOnClickListener(v -> onOverlayClick(this, v));
        btnForward.setOnClickListener(v -> onActionClick(this, v));
        btnFavorite.setOnClickListener(v -> onButtonClick(this, v));
        btnSubtitle.setOnClickListener(v -> onPanelClick(this, v));

        seekBar.setFocusable(true);
        seekBar.setFocusableInTouchMode(true);

        // While a finger is on the seek bar, the bar is locked open and no hide is scheduled; on
        // release, the hide timer is scheduled again.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Ignores programmatic changes, so the 900 ms updater calling setProgress never
                // triggers a seek.
                if (!fromUser || player == null) return;

                if (player.getDuration() > 0) {
                    // This treats progress as a percentage of the duration. For example, 7,200,000
                    // and progress 25 give 1,800,000. Nothing is sought while the duration is 0 or
                    // negative, which avoids a division-style jump to 0.
                    long novoTempo = (player.getDuration() * progress) / 100;
                    player.seekTo(novoTempo);
                    // Each user step keeps the bar up for at least another 1.2 s.
                    bloquearOcultarBarra(1200L);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekIsBeingChanged = true;
                // trava bem alto enquanto o usuário está arrastando
                bloquearOcultarBarra(60_000L);
                // Shows the bar without queuing a hide; passing true also posts a focus move to
                // play/pause.
                mostrarBarraSemAgendarOcultar(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekIsBeingChanged = false;
                // depois de soltar, dá uma folga e reagenda hide
                bloquearOcultarBarra(1000L);
                // Passing false leaves focus where it is, on the seek bar.
                mostrarBarraEAutoOcultar(false);
            }
        });

        // Starts the player, the progress loop and the delayed heartbeat; it needs the views found
        // above.
        iniciarPlayer();

        // Hidden first, so the post 350 ms later is what reveals the bar and starts its 5 s hide
        // timer.
        barraPlayer.setVisibility(View.INVISIBLE);
        // estado inicial: mostra a barra e foca o play/pause
        uiHandler.postDelayed(() -> invokeFocusPlayPauseAfterShow(this), 350);

        // Shows the "off" icon, matching subtitlesEnabled starting as false.
        atualizarIconeLegenda();
    }

    /**
     * Play/pause click: toggles, then shows the bar, focuses play/pause and restarts the 5 s hide
     * countdown.
     */
    static void onControlClick(PlayerActivity a, View v) {
        a.togglePlayPause();
        a.mostrarBarraEAutoOcultar(true);
    }

    /**
     * Rewind click: seeks back 10 s and re-shows the bar with play/pause focused.
     */
    static void onOverlayClick(PlayerActivity a, View v) {
        a.seekBack();
        a.mostrarBarraEAutoOcultar(true);
    }

    /**
     * Fast-forward click: seeks ahead 10 s, capped near the end, and re-shows the bar with
     * play/pause focused.
     */
    static void onActionClick(PlayerActivity a, View v) {
        a.seekForward();
        a.mostrarBarraEAutoOcultar(true);
    }

    static void onButtonClick(PlayerActivity a, View v) {
        a.toggleFavorite();
        a.mostrarBarraEAutoOcultar(true);
    }

    /**
     * Unlike the other click helpers, this one leaves focus on the subtitle button, so repeated
     * presses keep toggling.
     */
    static void onPanelClick(PlayerActivity a, View v) {
        a.toggleSubtitles();
        a.mostrarBarraEAutoOcultar(false);

        // ✅ devolve o foco ao botão de legenda na próxima passagem do handler
        a.uiHandler.post(() -> invokeFocusSubtitleButton(a));

        // ✅ evita a barra sumir rápido
        a.bloquearOcultarBarra(1200L);
    }

    static void invokeFocusSubtitleButton(PlayerActivity a) {
        a.btnSubtitle.requestFocus();
    }

    /**
     * Initial reveal posted from onCreate; both this requestFocus and the one posted by
     * mostrarBarraSemAgendarOcultar target play/pause.
     */
    static void invokeFocusPlayPauseAfterShow(PlayerActivity a) {
        a.mostrarBarraEAutoOcultar(true);
        a.btnPlayPause.requestFocus();
    }

    // =========================
    // KEY TV
    // =========================

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key-up events go straight to the default dispatch, so the rules below run on key-down,
        // including auto-repeats, which also arrive as ACTION_DOWN.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);

        int code = event.getKeyCode();

        // ✅ Enter libera foco “visível”
        if (code == KeyEvent.KEYCODE_ENTER ||
                code == KeyEvent.KEYCODE_DPAD_CENTER) {

            // The first press while the bar is hidden only reveals it; the key is consumed, so it
            // does not also click the focused view.
            if (barraPlayer.getVisibility() != View.VISIBLE) {
                mostrarBarraEAutoOcultar(true);
                uiHandler.post(() -> focusPlayPauseFromKey(this));
                return true;
            }

            // With the bar visible but focus elsewhere, for example on playerView after a hide,
            // Enter pulls focus back instead of clicking; with focus inside the bar it falls
            // through to the default dispatch, which clicks the focused control.
            if (!isFocusDentroDaBarra()) {
                btnPlayPause.requestFocus();
                bloquearOcultarBarra(1200L);
                return true;
            }
        }

        // ✅ teclas de direção principais mostram a barra e focam o botão play/pause
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            // While the bar is hidden, left and right seek 10 s at once and reveal the bar; while
            // it is visible they fall through, so the D-pad moves focus or adjusts a focused seek
            // bar.
            if (barraPlayer.getVisibility() != View.VISIBLE) {
                mostrarBarraEAutoOcultar(true);
                seekBack();
                uiHandler.post(() -> focusPlayPauseFromKeyB(this));
                return true;
            }
        }

        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (barraPlayer.getVisibility() != View.VISIBLE) {
                mostrarBarraEAutoOcultar(true);
                seekForward();
                uiHandler.post(() -> focusPlayPauseFromKeyC(this));
                return true;
            }
        }

        // Up and down only reveal the bar when it is hidden; otherwise they move focus normally.
        if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (barraPlayer.getVisibility() != View.VISIBLE) {
                mostrarBarraEAutoOcultar(true);
                uiHandler.post(() -> focusPlayPauseFromKeyAlt(this));
                return true;
            }
        }

        // Every other key, including Back, goes to the default dispatch, which routes Back to
        // onBackPressed.
        return super.dispatchKeyEvent(event);
    }

    /**
     * The four focus helpers below do the same thing; each is posted to uiHandler, so it runs
     * after the current key dispatch returns.
     */
    static void focusPlayPauseFromKey(PlayerActivity a) {
        a.btnPlayPause.requestFocus();
    }

    static void focusPlayPauseFromKeyB(PlayerActivity a) {
        a.btnPlayPause.requestFocus();
    }

    static void focusPlayPauseFromKeyC(PlayerActivity a) {
        a.btnPlayPause.requestFocus();
    }

    static void focusPlayPauseFromKeyAlt(PlayerActivity a) {
        a.btnPlayPause.requestFocus();
    }

    // =========================
    // FOCO DA BARRA
    // =========================

    private boolean isFocusDentroDaBarra() {
        // Focus counts as inside the bar only on one of the five buttons or the seek bar; any
        // other view, or no focus at all, gives false.
        View f = getCurrentFocus();
        if (f == null) return false;

        return f.equals(btnPlayPause)
                || f.equals(btnBack)
                || f.equals(btnForward)
                || f.equals(btnFavorite)
                || f.equals(btnSubtitle)
                || f.equals(seekBar);
    }

    // ✅ auto-hide com “respeito” à trava de tempo e ao gesto da seekbar

    private boolean podeOcultarBarra() {
        // Não oculta enquanto o usuário está movendo a seekbar
        long now = SystemClock.elapsedRealtime();
        // Either an active drag or an unexpired lock stops the hide; invokeHideBarCheck then
        // checks again 400 ms later.
        if (seekIsBeingChanged) return false;
        if (now < bloqueioOcultarBarraAteMs) return false;
        return true;
    }

    private void mostrarBarraEAutoOcultar(boolean focarPlayPause) {
        // Shows the bar first, then schedules the hide, so each call restarts the full 5 s
        // countdown.
        mostrarBarraSemAgendarOcultar(focarPlayPause);
        agendarOcultarBarra();
    }

    private void mostrarBarraSemAgendarOcultar(boolean focarPlayPause) {
        barraPlayer.setVisibility(View.VISIBLE);

        if (focarPlayPause) {
            uiHandler.post(() -> invokeMostrarBarraSemAgendarOcultar(this));
        }

    }

    /**
     * Runs on the next uiHandler pass: focuses play/pause and holds the bar for at least 1.2 s.
     */
    static void invokeMostrarBarraSemAgendarOcultar(PlayerActivity a) {
        a.btnPlayPause.requestFocus();
        a.bloquearOcultarBarra(1200L);
    }

    private void agendarOcultarBarra() {
        // Cancels any pending check first, so repeated shows do not stack hide checks.
        if (hideBarRunnable != null) {
            uiHandler.removeCallbacks(hideBarRunnable);
        }

        // oculta a barra após 5s; enquanto estiver travada, tenta de novo a cada 400ms
        hideBarRunnable = () -> invokeHideBarCheck(this);

        // Example: shown at t=0 with a lock until t=6,200, the check at 5,000 fails and retries at
        // 5,400, 5,800 and 6,200; at 6,200, now < deadline is false, so the bar hides.
        uiHandler.postDelayed(hideBarRunnable, 5000L);
    }

    static void invokeHideBarCheck(PlayerActivity a) {
        // Re-posts the same runnable object, so a later agendarOcultarBarra can still cancel the
        // retry.
        if (!a.podeOcultarBarra()) {
            a.uiHandler.postDelayed(a.hideBarRunnable, 400L);
            return;
        }

        // INVISIBLE keeps the bar's layout space, and the key rules treat it as hidden because
        // they test for anything other than VISIBLE.
        a.barraPlayer.setVisibility(View.INVISIBLE);
        a.barraPlayer.clearFocus();

        // Focus moves to the video view once the controls are gone.
        a.playerView.requestFocus();
    }

    /**
     * Example: deadline 20,000, now 15,000 and ms 1,200 give 16,200, which is earlier, so the
     * deadline stays 20,000; calls can only extend the lock.
     */
    private void bloquearOcultarBarra(long ms) {
        long now = SystemClock.elapsedRealtime();
        long ate = now + ms;
        if (ate > bloqueioOcultarBarraAteMs) {
            bloqueioOcultarBarraAteMs = ate;
        }
    }

    private boolean isFullScreen;

    // =========================
    // PLAYER
    // =========================

    private void aplicarLegendas() {
        // Any exception is swallowed, which leaves the previous track parameters in place.
        try {
            if (player == null) return;

            // Rebuilds from the player's current parameters, so only the text-track switch
            // changes.
            TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
            // desativa as faixas de texto (tipo 3) quando as legendas estão desligadas
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled);
            player.setTrackSelectionParameters(builder.build());

        } catch (Exception ignored) {
        }
    }

    /**
     * Uses platform presence drawables as on and off markers for subtitlesEnabled.
     */
    private void atualizarIconeLegenda() {
        btnSubtitle.setImageResource(
                subtitlesEnabled
                        ? android.R.drawable.presence_online
                        : android.R.drawable.presence_invisible
        );
    }

    /**
     * Flips the flag, pushes it to the player and redraws the icon; with no player,
     * aplicarLegendas returns early, but the flag and icon still change.
     */
    private void toggleSubtitles() {
        subtitlesEnabled = !subtitlesEnabled;
        aplicarLegendas();
        atualizarIconeLegenda();

        bloquearOcultarBarra(1200L);
    }

    // =========================
    // HEARTBEAT
    // =========================

    private final class HeartbeatSender extends Lambda<Unit> implements Function0<Unit> {
        /**
         * The form is built on the main thread and handed in; the background thread reads only
         * this body plus BASE_URL and client.
         */
        final FormBody body;

        HeartbeatSender(FormBody body) {
            // super(0) gives the Kotlin lambda an arity of 0, matching Function0.
            super(0);
            this.body = body;
        }

        /**
         * Called by the thread started in sendHeartbeat; returns Unit because Function0 requires a
         * value.
         */
        @Override
        public Unit invoke() {
            doSend();
            return Unit.INSTANCE;
        }

        public final void doSend() {
            try {
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(PlayerActivity.this.BASE_URL + "/api/heartbeat.php");
                requestBuilder.post(this.body);
                Request request = requestBuilder.build();

                // A blocking call on the background thread; the response is closed unread, and any
                // failure, such as a timeout or a malformed URL, is dropped.
                PlayerActivity.this.client.newCall(request).execute().close();

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Takes one snapshot on the main thread, where the player is read, then sends it from a new
     * thread.
     */
    private void sendHeartbeat() {
        Map<String, String> creds = new UserDB(this).get();
        // With no stored credentials or no "mac" entry nothing is sent, but the loop in
        // startHeartbeat keeps calling every 10 s.
        if (creds == null) return;

        String mac = creds.get("mac");
        if (mac == null) return;

        boolean isPlaying = false;
        if (player != null) {
            isPlaying = player.isPlaying();
        }

        FormBody.Builder paramsBuilder = new FormBody.Builder();
        paramsBuilder.add("mac", mac);
        paramsBuilder.add("content_type", "movie");
        paramsBuilder.add("content_title", contentTitle);
        paramsBuilder.add("content_logo", contentLogo);
        paramsBuilder.add("content_url", streamUrl);

        // Position and duration default to "0" only when no player exists; otherwise the raw
        // values are sent, so an unknown duration goes out as ExoPlayer's negative unset value.
        String positionMs = "0";
        if (player != null) {
            positionMs = Long.valueOf(player.getCurrentPosition()).toString();
        }
        paramsBuilder.add("position_ms", positionMs);

        String durationMs = "0";
        if (player != null) {
            durationMs = Long.valueOf(player.getDuration()).toString();
        }
        paramsBuilder.add("duration_ms", durationMs);

        String playingStr = "0";
        if (isPlaying) {
            playingStr = "1";
        }
        paramsBuilder.add("is_playing", playingStr);

        paramsBuilder.add("app_screen", "PlayerActivity");
        paramsBuilder.add("app_version", "1.0");

        FormBody body = paramsBuilder.build();
        // The arguments mean start now, not a daemon, no context class loader, no name and default
        // priority (-1); each heartbeat gets its own thread.
        ThreadsKt.thread(true, false, null, null, -1, new HeartbeatSender(body));
    }

    /**
     * Posted from iniciarPlayer 2 s after playback is requested.
     */
    static void invokeStartHeartbeat(PlayerActivity a) {
        a.startHeartbeat();
    }

    private void startHeartbeat() {
        // Sends, then re-posts itself every 10 s until onDestroy clears heartbeatHandler; the
        // network call runs elsewhere, so the 10 s spacing does not depend on how long it takes.
        heartbeatHandler.post(new Runnable() {
            @Override
            public void run() {
                sendHeartbeat();
                heartbeatHandler.postDelayed(this, 10000);
            }
        });
    }

    // =========================
    // PROGRESSO
    // =========================

    private void iniciarPlayer() {
        // setBufferDurationsMs checks these values (min 600, max 7000, 250 to start, 600 after a
        // rebuffer).
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
                .setBufferDurationsMs(600, 7000, 250, 600)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        // Forces the highest supported bitrate with no size caps, allows mixed-MIME adaptation,
        // prefers "pt" text tracks and rejects text tracks with an undetermined language.
        trackSelector = new DefaultTrackSelector(this);
        DefaultTrackSelector.Parameters.Builder parameters = trackSelector.getParameters().buildUpon();
        parameters.setMaxVideoBitrate(Integer.MAX_VALUE);
        parameters.setForceHighestSupportedBitrate(true);
        parameters.setAllowVideoMixedMimeTypeAdaptiveness(true);
        parameters.setPreferredTextLanguages(new String[]{"pt"});
        parameters.setSelectUndeterminedTextLanguage(false);
        parameters.setIgnoredTextSelectionFlags(0);
        parameters.clearVideoSizeConstraints();
        trackSelector.setParameters(parameters.build());

        // Media requests use a desktop-browser User-Agent, follow redirects between HTTP and
        // HTTPS, and wait up to 20 s to connect and 30 s to read.
        DefaultHttpDataSource.Factory defaultHttpDataSourceFactory = new DefaultHttpDataSource.Factory();
        defaultHttpDataSourceFactory.setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
        defaultHttpDataSourceFactory.setAllowCrossProtocolRedirects(true);
        defaultHttpDataSourceFactory.setConnectTimeoutMs(20000);
        defaultHttpDataSourceFactory.setReadTimeoutMs(30000);

        // These become default request properties on every media request made through the HTTP
        // factory; the User-Agent entry repeats the one set above.
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
        headers.put("Accept", "*/*");
        headers.put("Accept-Language", "pt-BR,pt;q=0.9,en-US;q=0.8,en;q=0.7");
        headers.put("Connection", "keep-alive");
        headers.put("Origin", "https://www.google.com");
        headers.put("Referer", "https://www.google.com/");
        headers.put("DNT", "1");
        headers.put("Upgrade-Insecure-Requests", "1");
        headers.put("Cache-Control", "no-cache");
        headers.put("Pragma", "no-cache");
        headers.put("Sec-Fetch-Dest", "video");
        headers.put("Sec-Fetch-Mode", "navigate");
        headers.put("Sec-Fetch-Site", "none");

        defaultHttpDataSourceFactory.setDefaultRequestProperties(headers);


        // DefaultDataSource hands http(s) URIs to the HTTP factory and reads local schemes such as
        // file and content itself.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, defaultHttpDataSourceFactory);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);

        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(this);
        playerBuilder.setTrackSelector(trackSelector);
        playerBuilder.setLoadControl(loadControl);
        playerBuilder.setMediaSourceFactory(mediaSourceFactory);
        player = playerBuilder.build();

        playerView.setPlayer(player);
        // The built-in controller is off; the layout's own bar, driven by dispatchKeyEvent and the
        // click helpers, replaces it.
        playerView.setUseController(false);
        playerView.setKeepScreenOn(true);

        // Applies the subtitle flag before media is set; the listener below applies it again at
        // STATE_READY.
        aplicarLegendas();

        // Resume position for this exact URL; 0, whether stored or the default, starts from the
        // beginning.
        long savedPos = prefs.getLong("movie_pos_" + streamUrl, 0L);

        MediaItem mediaItem = MediaItem.fromUri(streamUrl);

        if (player != null) {
            ImmutableList<MediaItem> mediaItems = ImmutableList.of(mediaItem);
            player.setMediaItems(mediaItems);
        }

        // The resume seek is issued after the media item is set and before prepare() and
        // setPlayWhenReady(true). This keeps it in the same order as the rest of the start-up
        // sequence.
        if (savedPos > 0L) {
            if (player != null) {
                player.seekTo(savedPos);
            }
        }

        if (player != null) {
            player.prepare();
        }

        if (player != null) {
            player.setPlayWhenReady(true);
        }

        // Starts the 900 ms progress loop at once; it updates the seek bar only after the duration
        // is known.
        startProgressUpdater();

        // The heartbeat loop starts 2 s later.
        heartbeatHandler.postDelayed(() -> invokeStartHeartbeat(this), 2000L);

        if (player != null) {
            // Only onPlaybackStateChanged does any work; every other override here is empty.
            Player.Listener wrapperListener = new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // estado 3: pronto para tocar
                    if (playbackState == Player.STATE_READY) {
                        // Re-applies the text-track switch once media is ready, so tracks found
                        // while loading follow subtitlesEnabled.
                        aplicarLegendas();
                    }
                }

                public void onIsLoadingChanged(boolean isLoading) {
                }

                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                }

                public void onPlaybackParametersChanged(PlaybackParameters parameters) {
                }

                public void onPlaybackSuppressionReasonChanged(int reason) {
                }

                public void onPlayerError(PlaybackException error) {
                }

                public void onPlayerErrorChanged(PlaybackException error) {
                }

                public void onPositionDiscontinuity(Player.PositionInfo oldPos, Player.PositionInfo newPos, int reason) {
                }

                @Deprecated
                public void onPositionDiscontinuity(int reason) {
                }

                public void onRenderedFirstFrame() {
                }

                public void onRepeatModeChanged(int repeatMode) {
                }

                public void onShuffleModeEnabledChanged(boolean shuffleMode) {
                }

                public void onSurfaceSizeChanged(int width, int height) {
                }

                public void onVideoSizeChanged(VideoSize videoSize) {
                }

                public void onVolumeChanged(float volume) {
                }

                public void onCues(CueGroup cueGroup) {
                }

                public void onMetadata(Metadata metadata) {
                }

                public void onIsPlayingChanged(boolean isPlaying) {
                }

                public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                }

                public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
                }

                public void onPlaylistMetadataChanged(MediaMetadata playlistMetadata) {
                }

                public void onTimelineChanged(Timeline timeline, int reason) {
                }

                @Deprecated
                public void onCues(List list) {
                }

                public void onTracksChanged(Tracks tracks) {
                }

                @Override
                public void onEvents(Player p0, Player.Events p1) {

                }

                @Override
                public void onAvailableCommandsChanged(Player.Commands p0) {

                }

                public void onMaxSeekToPreviousPositionChanged(long p0) {

                }

                public void onSeekBackIncrementChanged(long p0) {

                }

                public void onSeekForwardIncrementChanged(long p0) {

                }

                @Override
                public void onTrackSelectionParametersChanged(TrackSelectionParameters p0) {

                }

                public void onDeviceInfoChanged(DeviceInfo p0) {

                }

                public void onDeviceVolumeChanged(int p0, boolean p1) {

                }

                @Override
                public void onSkipSilenceEnabledChanged(boolean p0) {

                }

                public void onAudioSessionIdChanged(int p0) {

                }

                public void onAudioAttributesChanged(AudioAttributes p0) {

                }

                @Override
                @Deprecated
                public void onLoadingChanged(boolean p0) {

                }

                @Override
                @Deprecated
                public void onPlayerStateChanged(boolean p0, int p1) {

                }
            };
            player.addListener(wrapperListener);
        }
    }

    /**
     * Progress loop: copies the position into the seek bar and time labels and writes the resume
     * position, all on the main thread.
     */
    private void startProgressUpdater() {
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    // A duration ≤ 0 (unknown) leaves the seek bar and total label untouched and
                    // skips the save; only the current-time label updates.
                    if (player.getDuration() > 0) {
                        // This gives the inverse of the seek in onProgressChanged. For example,
                        // position 1,800,000 and duration 7,200,000 give 25. The product is computed
                        // in long before the int cast, so long positions do not overflow.
                        int progress = (int) (
                                (player.getCurrentPosition() * 100) /
                                        player.getDuration());
                        seekBar.setProgress(progress);
                        txtCurrentTime.setText(formatTime(player.getCurrentPosition()));
                        txtTotalTime.setText(formatTime(player.getDuration()));

                        // Saved on every tick, so the stored resume position trails playback by at
                        // most one 900 ms tick.
                        salvarProgressoLeve(player.getCurrentPosition());
                    } else {
                        txtCurrentTime.setText(formatTime(player.getCurrentPosition()));
                    }
                }
                // Re-posts itself every 900 ms until onDestroy clears progressHandler. Each tick
                // also overwrites the saved position, but only when the duration is > 0.
                progressHandler.postDelayed(this, 900);
            }
        });
    }

    /**
     * Same key as salvarProgressoForcado; apply() updates the in-memory prefs at once and writes
     * to disk in the background.
     */
    private void salvarProgressoLeve(long posMs) {
        prefs.edit().putLong("movie_pos_" + streamUrl, posMs).apply();
    }

    // =========================
    // HELPERS
    // =========================

    private void togglePlayPause() {
        // Does nothing before the player exists or after onDestroy.
        if (player == null) return;

        // Branches on isPlaying(), which is false while buffering, so a press during buffering
        // calls play().
        if (player.isPlaying()) {
            player.pause();
            btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
            // Pausing saves the position and, at 15 s or more, a continue-watching entry.
            salvarProgressoForcado();
            salvarContinuarAssistindo();
        } else {
            player.play();
            btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    private void seekBack() {
        try {
            if (player == null) return;
            // Example: at 6,000 ms, going back 10 s gives -4,000, which is clamped to 0.
            long pos = player.getCurrentPosition() - 10_000;
            if (pos < 0) pos = 0;
            player.seekTo(pos);
            salvarProgressoForcado();

            bloquearOcultarBarra(1200L);
        } catch (Exception ignored) {
        }
    }

    private void seekForward() {
        try {
            if (player == null) return;
            long duration = player.getDuration();
            long pos = player.getCurrentPosition() + 10_000;

            // Seeks forward 10 s, capped at 800 ms before the duration when it is positive. For
            // example, duration 60,000 and position 55,000 give 65,000, which is capped to 59,200.
            // With a duration ≤ 0 there is no cap.
            if (duration > 0) {
                long safeDuration = duration - 800;
                if (pos > safeDuration) {
                    pos = safeDuration;
                }
            }

            player.seekTo(pos);
            salvarProgressoForcado();

            bloquearOcultarBarra(1200L);
        } catch (Exception ignored) {
        }
    }

    /**
     * The star shows the state the repo returns after toggling, not a flag flipped here.
     */
    private void toggleFavorite() {
        boolean isFav = iptvRepo.toggleFavorite("movie", contentTitle, contentLogo, streamUrl, "");
        btnFavorite.setImageResource(isFav ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
    }

    /**
     * Reads the position itself and skips when player is null, so calls after onDestroy write
     * nothing.
     */
    private void salvarProgressoForcado() {
        if (player == null) return;
        long pos = player.getCurrentPosition();
        prefs.edit().putLong("movie_pos_" + streamUrl, pos).apply();
    }

    /**
     * Only positions of 15 s or more are stored, so opening and leaving quickly creates no entry;
     * exceptions from the repo are swallowed.
     */
    private void salvarContinuarAssistindo() {
        try {
            if (player == null) return;
            long pos = player.getCurrentPosition();
            if (pos < 15_000) return;
            iptvRepo.saveContinueWatching("movie", contentTitle, contentLogo, streamUrl, "", pos);
        } catch (Exception ignored) {
        }
    }

    /**
     * Minutes do not roll over into hours: 3,725,000 ms gives 3,725 s and then "62:05".
     */
    private String formatTime(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long secs = seconds % 60;
        return String.format("%02d:%02d", minutes, secs);
    }

    /**
     * Saves in both branches. Back with the bar visible closes the screen, while with the bar
     * hidden it only reveals the bar, so closing from a hidden bar takes two presses.
     */
    @Override
    public void onBackPressed() {
        salvarProgressoForcado();
        salvarContinuarAssistindo();



        if (barraPlayer.getVisibility() == View.VISIBLE) {
            finish();
        } else {
            mostrarBarraEAutoOcultar(true);
        }
    }

    @Override
    public void onStop() {
        // Saves while the player still holds its position, then pauses, so playback stops while
        // the screen is not visible.
        salvarProgressoForcado();
        salvarContinuarAssistindo();
        // pause() is the same call togglePlayPause uses when isPlaying() is true.
        if (player != null) player.pause();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Stops both periodic loops before the player is released and set to null.
        heartbeatHandler.removeCallbacksAndMessages(null);
        progressHandler.removeCallbacksAndMessages(null);

        if (hideBarRunnable != null) uiHandler.removeCallbacks(hideBarRunnable);

        // The last save reads the player, so it has to run before release().
        salvarProgressoForcado();
        salvarContinuarAssistindo();

        if (player != null) player.release();
        // Setting player to null makes the null checks in late callbacks skip their work.
        player = null;

        super.onDestroy();
    }
}
