/*
 * Plays a list of series episodes full screen with a Media3 ExoPlayer, driven by a TV remote
 * through an overlay bar with buttons, a seek bar, the series cover and an episode caption.
 * onCreate reads the playlist and metadata from the intent and wires the views, then iniciarPlayer
 * builds the player and calls startEpisode. startEpisode rewrites the episode URL's host through a
 * server call on a worker thread, then starts playback on the UI thread from the saved position.
 * Position, done flags and the series' last-played episode are kept in the "series_cache"
 * preferences, keyed by the rewritten URL, and watched episodes are written to an episodes_watched
 * table. Three main-thread loops run alongside: a 900 ms progress refresh, a 10 s heartbeat to the
 * server and a 2.5 s watchdog that reloads a stalled stream. onStop, onRestart and onDestroy stop
 * or restart these loops.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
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
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.collect.ImmutableList;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are written on the main thread; the worker threads started here do network calls and hand
 * their results back through uiHandler posts.
 */
public final class SeriesPlayerActivity extends Activity {

    /* =========================================================
       CONFIGS
       ========================================================= */

    // TMDB
    private static final String TMDB_KEY = "YOUR_TMDB_API_KEY";
    /**
     * buscarCapaNoTMDB appends the first search result's poster or backdrop path to this prefix to
     * form the cover image URL.
     */
    private static final String TMDB_IMG = "https://image.tmdb.org/t/p/w500";

    public static final Companion Companion = new Companion();

    // Base do servidor
    private String BASE_URL;

    /**
     * Shared by the cover search, the host lookup and the heartbeat, with the 7 s connect and 10 s
     * read timeouts set in the constructor; the player's own stream requests use a separate HTTP
     * factory built in iniciarPlayer.
     */
    private final OkHttpClient client;

    /* =========================================================
       VIEWS
       ========================================================= */
    private PlayerView playerView;

    private ImageButton btnPlayPause, btnRewind15, btnForward15;
    private ImageButton btnBack, btnForward, btnFavorite, btnSubtitle;

    private TextView txtTitle;

    /**
     * Overlay holding the buttons, seek bar and captions; its visibility is mirrored in
     * isButtonBarVisible, which key handling and onBackPressed read.
     */
    private LinearLayout barraPlayer;
    /**
     * Treated as a percentage from 0 to 100 of the episode duration, both when refreshProgress
     * sets it and when a user drag is turned back into a seek.
     */
    private android.widget.SeekBar seekBar;
    private TextView txtCurrentTime, txtTotalTime;

    // ✅ Painel (capa + nomes + temporada/episódio)
    ImageView imgCoverBarra;
    private TextView txtSerieNomeBarra, txtEpisodioBarra;

    /* =========================================================
       ESTADO
       ========================================================= */
    ExoPlayer player;

    /**
     * Raw episode URLs from the intent, indexed by index; montarUrlFinal rewrites an entry before
     * it plays, so the preference keys use the rewritten form, not these strings.
     */
    private ArrayList<String> playlist = new ArrayList<>();
    /**
     * Parallel to playlist by position; used as a fallback for the caption and for the favourite
     * title.
     */
    private ArrayList<String> titles = new ArrayList<>(); // títulos do episódio
    /**
     * Position in playlist; avancarEpisodio and voltarEpisodio move it by one, and startEpisode
     * compares it to drop host lookups that answer late.
     */
    private int index = 0;

    /**
     * False means the next arrow or OK key reveals the bar and is consumed instead of moving focus
     * or clicking.
     */
    private boolean isButtonBarVisible = false;

    private SharedPreferences prefs;
    private IPTVRepo iptvRepo;

    /**
     * Starts false, so text tracks are disabled when playback begins; aplicarLegendasDesativadas
     * applies it again each time the player becomes ready.
     */
    private boolean subtitlesEnabled = false;

    // track selector (idioma preferido pt)
    private DefaultTrackSelector trackSelector;

    // metadata vinda do intent
    String serieName = "";        // nome da série
    String serieCover = "";       // capa da série (se tiver)
    /**
     * -1 or 0 means unknown: the caption shows "?" and marcarEpisodioAssistido writes nothing.
     */
    private int seasonNum = -1;           // ex: 1
    private int episodeNum = -1;          // ex: 1

    // título do episódio vindo do intent (fallback: lista de títulos)
    private String episodeTitle = "";

    // handlers
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the heartbeat loop; onStop and onDestroy clear all of its callbacks.
     */
    private final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    final Handler uiHandler = new Handler(Looper.getMainLooper()); // ✅ pra ocultar barra no UI thread certo
    /**
     * The one pending hide task; agendarOcultarBarra replaces it, and hideOverlay reposts it while
     * hiding is blocked.
     */
    private Runnable hideBarRunnable;

    // URL atual (pra evitar salvar na URL errada quando trocar episódio)
    String currentPlayingUrl = "";

    // ✅ ANTI-TRAVAMENTO (watchdog)
    final Handler antiFreezeHandler = new Handler(Looper.getMainLooper());
    /**
     * Each watchdog loop captures the value at start and stops once it differs, so starting a new
     * loop or incrementing it in onDestroy ends the old one.
     */
    int antiFreezeToken = 0;

    /**
     * Watchdog timestamps are in elapsedRealtime milliseconds, which keeps advancing in deep sleep
     * and is unaffected by clock changes.
     */
    long lastPlaybackOkAt = 0L;
    long lastPosCheckAt = 0L;
    long lastPosMs = 0L;

    // Glide: cantos arredondados (24) e sem hardware bitmap
    final RequestOptions coverOptions = (RequestOptions)
            ((RequestOptions) ((RequestOptions)
                    new RequestOptions()
                    .transform(new RoundedCorners(24)))
                    .dontAnimate()
            )
                    .disallowHardwareConfig();

    // Controle de seek + bloqueio de ocultar a barra
    private boolean seekIsBeingChanged = false;
    /**
     * elapsedRealtime instant before which hideOverlay keeps the bar visible; bloquearOcultarBarra
     * only ever moves it later.
     */
    private long bloqueioOcultarBarraAteMs = 0L;

    // Between onStop and onRestart: an episode that starts meanwhile waits paused.
    private boolean parado = false;
    // Whether the episode plays on at onRestart: it was playing, or started, when the app was left.
    private boolean retomarAoVoltar = false;

    // controle do autosave leve
    private long lastSavedPos = -1L;
    /**
     * Together with lastSavedPos (-1 meaning nothing saved yet for this episode), these throttle
     * salvarProgressoLeve; both are reset whenever the episode changes.
     */
    private long lastSavedAt = 0L;

    /**
     * The timeouts here apply to the API calls made with client, not to video loading.
     */
    public SeriesPlayerActivity() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(7L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(10L, TimeUnit.SECONDS);
        client = clientBuilder.build();
    }

    /* =========================================================
       LIFECYCLE
       ========================================================= */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Server base used by the host lookup and the heartbeat; it must be set before
        // iniciarPlayer starts the first lookup.
        BASE_URL = ApiSessionHelper.INSTANCE.getServerBase(this);

        // Keeps the display on while this window is shown, whether or not playback is running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_series_player);

        // Holds the per-URL keys series_pos_, series_dur_ and series_done_, plus the per-series
        // last-played keys written by salvarUltimoGlobal.
        prefs = getSharedPreferences("series_cache", MODE_PRIVATE);
        iptvRepo = new IPTVRepo(getApplicationContext());

        // dados do intent
        playlist = getIntent().getStringArrayListExtra("playlist");
        // Missing extras become empty lists or strings, so later code needs no null checks on
        // them.
        if (playlist == null) playlist = new ArrayList<>();

        titles = getIntent().getStringArrayListExtra("titles");
        if (titles == null) titles = new ArrayList<>();

        // Not range-checked here; startEpisode calls playlist.get(index), so the caller must pass
        // an index inside the playlist.
        index = getIntent().getIntExtra("index", 0);

        serieName = getIntent().getStringExtra("serie_name");
        if (serieName == null) serieName = "";

        serieCover = getIntent().getStringExtra("serie_cover");
        if (serieCover == null) serieCover = "";

        seasonNum = getIntent().getIntExtra("season", -1);
        episodeNum = getIntent().getIntExtra("episode", -1);

        episodeTitle = getIntent().getStringExtra("episode_title");
        if (episodeTitle == null) episodeTitle = "";

        // Finishing before any view or player setup means all later code can assume at least one
        // entry.
        if (playlist.isEmpty()) { finish(); return; }

        // Views
        playerView = findViewById(R.id.playerView);

        // Every button gets a focus outline from aplicarBordaFoco, and focusing any of them
        // reveals the bar.
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnRewind15 = findViewById(R.id.btnRewind15);
        btnForward15 = findViewById(R.id.btnForward15);

        btnBack = findViewById(R.id.btnBack);
        btnForward = findViewById(R.id.btnForward);

        btnFavorite = findViewById(R.id.btnFavorite);
        btnSubtitle = findViewById(R.id.btnSubtitle);

        txtTitle = findViewById(R.id.txtTitle);

        barraPlayer = findViewById(R.id.barraPlayer);

        seekBar = findViewById(R.id.seekBar);
        txtCurrentTime = findViewById(R.id.txtCurrentTime);
        txtTotalTime = findViewById(R.id.txtTotalTime);

        imgCoverBarra = findViewById(R.id.imgCoverBarra);
        txtSerieNomeBarra = findViewById(R.id.txtSerieNomeBarra);
        txtEpisodioBarra = findViewById(R.id.txtEpisodioBarra);

        // nome série sempre na barra
        txtSerieNomeBarra.setText(serieName);

        // foco visual
        aplicarBordaFoco(btnPlayPause);
        aplicarBordaFoco(btnRewind15);
        aplicarBordaFoco(btnForward15);
        aplicarBordaFoco(btnBack);
        aplicarBordaFoco(btnForward);
        aplicarBordaFoco(btnFavorite);
        aplicarBordaFoco(btnSubtitle);

        // listeners
        btnPlayPause.setOnClickListener(v -> onPlayPauseClick(this, v));

        btnRewind15.setOnClickListener(v -> onRewindClick(this, v));

        btnForward15.setOnClickListener(v -> onForwardClick(this, v));

        btnBack.setOnClickListener(v -> onPreviousEpisodeClick(this, v));

        btnForward.setOnClickListener(v -> onNextEpisodeClick(this, v));

        // Does the same as onFavoriteClick, inline.
        btnFavorite.setOnClickListener(v -> {
            toggleFavorite();
            mostrarBarraEAutoOcultar(true);
        });

        btnSubtitle.setOnClickListener(v -> onSubtitleClick(this, v));

        // seekbar
        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar sb, int progress, boolean fromUser) {
                // Programmatic setProgress calls from refreshProgress arrive with fromUser false,
                // so they do not turn into seeks.
                if (!fromUser || player == null) return;

                long dur = player.getDuration();
                if (dur > 0) {
                    // Percent to milliseconds: in a 3,600,000 ms episode, progress 25 seeks to
                    // 900,000 ms. Each step of a drag seeks and saves at once.
                    long targetMs = (dur * progress) / 100;
                    player.seekTo(targetMs);
                    salvarProgressoForcado();
                    bloquearOcultarBarra(1200);
                }
            }

            // The 60 s lock plus seekIsBeingChanged keeps the bar on screen for the whole drag; no
            // hide is scheduled here.
            @Override public void onStartTrackingTouch(android.widget.SeekBar sb) {
                seekIsBeingChanged = true;
                // ✅ ao começar a mexer, mantém visível (e “segura” enquanto durar o movimento)
                bloquearOcultarBarra(60_000);
                mostrarBarraSemAgendarOcultar(true);
            }

            // Clearing the flag and scheduling a hide lets the bar go 5 s later, once any
            // remaining lock has run out.
            @Override public void onStopTrackingTouch(android.widget.SeekBar sb) {
                seekIsBeingChanged = false;
                bloquearOcultarBarra(1000);
                mostrarBarraEAutoOcultar(false);
            }
        });

        // player
        iniciarPlayer();

        // começa oculto
        barraPlayer.setVisibility(View.INVISIBLE);
        // startEpisode shows the bar once the episode starts. The flag being false makes the
        // first arrow or OK key only reveal the bar.
        isButtonBarVisible = false;

        // currentPlayingUrl is still empty here because startEpisode sets it on a later UI post;
        // startEpisode refreshes this icon once the URL is known.
        atualizarIconeFavorito();
        atualizarIconeLegenda();
        // Uses the intent's cover if present; otherwise a TMDB search by series name runs in the
        // background.
        atualizarCoverAutomatico();
    }

    /**
     * These static handlers take the activity as a parameter; the listeners in onCreate pass this.
     * Each does its action, then shows the bar, focusing play/pause where the argument is true.
     */
    static void onPlayPauseClick(SeriesPlayerActivity a, View v) {
        a.togglePlayPause();
        a.mostrarBarraEAutoOcultar(true);
    }

    static void onRewindClick(SeriesPlayerActivity a, View v) {
        a.voltar15s();
        a.mostrarBarraEAutoOcultar(false);
    }

    static void onForwardClick(SeriesPlayerActivity a, View v) {
        a.adiantar15s();
        a.mostrarBarraEAutoOcultar(false);
    }

    static void onPreviousEpisodeClick(SeriesPlayerActivity a, View v) {
        a.voltarEpisodio();
        a.mostrarBarraEAutoOcultar(true);
    }

    static void onNextEpisodeClick(SeriesPlayerActivity a, View v) {
        a.avancarEpisodio();
        a.mostrarBarraEAutoOcultar(true);
    }

    /** The subtitles button. */
    static void onSubtitleClick(SeriesPlayerActivity a, View v) {
        a.toggleSubtitles();
        a.mostrarBarraEAutoOcultar(false);

        // Posted so the focus request runs after the current click handling returns, keeping focus
        // on the subtitles button instead of play/pause.
        a.uiHandler.post(() -> a.btnSubtitle.requestFocus());

        // Gives the bar at least 1.2 s before hideOverlay may hide it.
        a.bloquearOcultarBarra(1200);
    }

    /** The favourite button (SeriesPlayerClickListener case 5, the bar's one button left). */
    static void onFavoriteClick(SeriesPlayerActivity a, View v) {
        a.toggleFavorite();
        a.mostrarBarraEAutoOcultar(true);
    }

    /**
     * Starts the episode at index through the same asynchronous host lookup as every episode
     * start.
     */
    static void startPlayback(SeriesPlayerActivity a) {
        a.startEpisode();
    }

    /** Seeks to the current episode's saved position, as startEpisode does (none once done). */
    static void resumePosition(SeriesPlayerActivity a) {
        // Reads the keys under the rewritten URL; before startEpisode's lookup answers,
        // currentPlayingUrl is empty, so the keys it reads are the bare prefixes.
        if (a.player == null || a.prefs.getBoolean("series_done_" + a.currentPlayingUrl, false)) return;
        long pos = a.prefs.getLong("series_pos_" + a.currentPlayingUrl, 0L);
        if (pos > 0L) a.player.seekTo(pos);
    }

    /**
     * Jumps ahead 15 s, stopping 800 ms before the end, then saves the new position and holds the
     * bar for 1.2 s.
     */
    private void adiantar15s() {
        try {
            ExoPlayer p = player;
            if (p == null) return;
            long dur = p.getDuration();
            long target = p.getCurrentPosition() + 15000L;

            // não deixa ultrapassar o fim (margem pequena)
            if (dur > 0) {
                // Example: with duration 60,000 ms and position 50,000 ms, the target 65,000 is
                // capped at 59,200. With an unknown duration (negative) no cap applies.
                long max = Math.max(0L, dur - 800L);
                target = Math.min(target, max);
            }
            p.seekTo(Math.max(0L, target));

            salvarProgressoForcado();
            bloquearOcultarBarra(1200);
        } catch (Exception ignored) {}
    }

    /**
     * Marks the current episode watched and moves to the next one; on the last entry it returns
     * before changing anything, so playback simply stays ended.
     */
    private void avancarEpisodio() {
        // não dá pra avançar sem playlist
        if (playlist.isEmpty()) return;

        // já está no último
        if (index + 1 >= playlist.size()) return;

        // The URL after the host rewrite, the one startEpisode reads these keys under.
        String oldUrl = currentPlayingUrl;
        if (oldUrl == null) return;

        // marca o atual como ASSISTIDO e reseta posição (pra não ficar “última posição” errada)
        prefs.edit()
                .putBoolean("series_done_" + oldUrl, true)
                .putLong("series_pos_" + oldUrl, 0L)
                .apply();

        // Runs before episodeNum is incremented, so the row written is for the episode just left.
        marcarEpisodioAssistido();

        // próximo episódio
        index += 1;

        // atualiza o número do episódio (quando existe)
        if (episodeNum > 0) episodeNum += 1;

        // reseta o controle do autosave leve
        lastSavedPos = -1L;
        // Resetting these makes the next light save write at once for the new episode.
        lastSavedAt = 0L;

        // Plays once the host lookup answers; until then currentPlayingUrl still holds the
        // previous episode's URL.
        startEpisode();
    }

    /**
     * Keeps the later of the old and new deadlines: a 60,000 ms lock followed by a 1,000 ms call
     * stays at 60,000 ms.
     */
    private void bloquearOcultarBarra(long ms) {
        long until = SystemClock.elapsedRealtime() + ms;
        if (until > bloqueioOcultarBarraAteMs) bloqueioOcultarBarraAteMs = until;
    }

    /**
     * Hiding is allowed only when no drag is in progress and the lock deadline has passed.
     */
    private boolean podeOcultarBarra() {
        long now = SystemClock.elapsedRealtime();
        if (seekIsBeingChanged) return false;
        return now >= bloqueioOcultarBarraAteMs;
    }

    // ================= TMDB (capa automática) =================
    private void atualizarCoverAutomatico() {
        // A cover from the intent is shown directly, with no TMDB lookup.
        if (serieCover.length() > 0) {
            Glide.with(this)
                    .load(serieCover).apply(coverOptions).into(imgCoverBarra);
            return;
        }

        // Kotlin's thread() with start=true, isDaemon=false, no class loader, no name and default
        // priority (-1); the block runs at once on a new thread.
        ThreadsKt.thread(
                true,
                false,
                null,
                null,
                -1,
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        // Blocking network call, hence the worker thread; it yields null on any
                        // failure or when nothing is found.
                        String cover = buscarCapaNoTMDB(serieName);

                        // volta pra UI e atualiza imagem (sem Toast)
                        uiHandler.post(() -> applyCoverResult(cover, SeriesPlayerActivity.this));

                        return Unit.INSTANCE;
                    }
                }
        );
    }

    /**
     * Stores the result in serieCover, which later heartbeats send as content_logo; null or empty
     * shows a stock placeholder icon instead.
     */
    static void applyCoverResult(String cover, SeriesPlayerActivity a) {
        String capa = cover == null ? "" : cover;
        a.serieCover = capa;
        if (capa.length() > 0) {
            Glide.with(a)
                    .load(capa).apply(a.coverOptions).into(a.imgCoverBarra);
        } else {
            a.imgCoverBarra.setImageResource(android.R.drawable.ic_menu_report_image);
        }
    }

    /**
     * Takes the first TV search result and uses its poster_path, falling back to backdrop_path; a
     * blank body, no results or any exception return null.
     */
    String buscarCapaNoTMDB(String query) {
        try {
            String q = StringsKt.trim(query).toString();
            String encoded = URLEncoder.encode(q, "UTF-8");

            // The trimmed name is URL-encoded as UTF-8; language=pt-BR asks for Portuguese
            // metadata.
            String url = "https://api.themoviedb.org/3/search/tv?api_key=" + TMDB_KEY + "&query=" + encoded + "&language=pt-BR";

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.get();
            Request request = requestBuilder.build();

            Response responseData = client.newCall(request).execute();

            // The body is read fully before close, and an absent body counts as blank.
            String json = responseData.body() != null ? responseData.body().string() : "";
            responseData.close();

            if (StringsKt.isBlank(json)) return null;

            JSONObject obj = new JSONObject(json);
            JSONArray results = obj.optJSONArray("results");
            if (results == null || results.length() <= 0) return null;

            JSONObject first = results.optJSONObject(0);
            if (first == null) return null;

            String poster = first.optString("poster_path", "");
            String backdrop = first.optString("backdrop_path", "");

            String path = poster.length() > 0 ? poster : (backdrop.length() > 0 ? backdrop : "");
            if (path.length() == 0) return null;

            return TMDB_IMG + path;
        } catch (Exception e) {
            return null;
        }
    }

    /* =========================================================
       PLAYER
       ========================================================= */
    private void iniciarPlayer() {

        // validação dos buffers do load control (ms)
        // setBufferDurationsMs checks these millisecond values: 500 min, 7000 max, 250 to start
        // and 500 after a rebuffer.
        DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        // Only a short forward buffer is kept; a true first allocator argument frees memory on
        // reset, and time thresholds take priority over size limits.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(allocator).setBufferDurationsMs(500, 7000, 250, 500).setPrioritizeTimeOverSizeThresholds(true).build();

        // Track parameters prefer Portuguese ("pt") text.
        trackSelector = new DefaultTrackSelector(this);
        // These parameters are set before the player is built, and aplicarLegendasDesativadas
        // later layers the text-track switch on top of them.
        DefaultTrackSelector.Parameters.Builder paramsBuilder = trackSelector.buildUponParameters();
        paramsBuilder.setMaxVideoBitrate(Integer.MAX_VALUE);
        // Together with the unlimited max bitrate and cleared size limits, adaptive selection is
        // asked for the top video track the device supports.
        paramsBuilder.setForceHighestSupportedBitrate(true);
        paramsBuilder.setAllowVideoMixedMimeTypeAdaptiveness(true);
        paramsBuilder.setPreferredTextLanguage("pt"); // idioma preferido
        // A text track with no language tag is not picked just for lacking a tag, and flag 0
        // ignores no selection flags.
        paramsBuilder.setSelectUndeterminedTextLanguage(false);
        paramsBuilder.setIgnoredTextSelectionFlags(0);
        paramsBuilder.clearVideoSizeConstraints();
        DefaultTrackSelector.Parameters params = paramsBuilder.build();
        trackSelector.setParameters(params);

        // Applies to stream requests only, with 20 s connect and 30 s read timeouts; redirects
        // between http and https are followed.
        DefaultHttpDataSource.Factory httpConfig = new DefaultHttpDataSource.Factory();
        httpConfig.setAllowCrossProtocolRedirects(true);
        httpConfig.setConnectTimeoutMs(20000);
        httpConfig.setReadTimeoutMs(30000);
        httpConfig.setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
        // Sent as default headers on every stream request made through this factory.
        httpConfig.setDefaultRequestProperties(MapsKt.mapOf(new Pair<>("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"),
                new Pair<>("Accept", "*/*"),
                new Pair<>("Accept-Language", "pt-BR,pt;q=0.9,en-US;q=0.8,en;q=0.7"),
                new Pair<>("Connection", "keep-alive"),
                new Pair<>("Origin", "https://www.google.com"),
                new Pair<>("Referer", "https://www.google.com/"),
                new Pair<>("DNT", "1"),
                new Pair<>("Upgrade-Insecure-Requests", "1"),
                new Pair<>("Cache-Control", "no-cache"),
                new Pair<>("Pragma", "no-cache"),
                new Pair<>("Sec-Fetch-Dest", "video"),
                new Pair<>("Sec-Fetch-Mode", "navigate"),
                new Pair<>("Sec-Fetch-Site", "none")));

        // DefaultDataSource sends http and https URIs to the factory above and handles local
        // schemes such as file and content itself.
        DefaultDataSource.Factory rawDataSourceFactory = new DefaultDataSource.Factory(this, httpConfig);
        DefaultMediaSourceFactory factory = new DefaultMediaSourceFactory(rawDataSourceFactory);

        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(this);
        playerBuilder.setLoadControl(loadControl);
        playerBuilder.setTrackSelector(trackSelector);
        playerBuilder.setMediaSourceFactory(factory);
        // The track selector and load control passed in are owned by this player; onDestroy
        // releases it.
        this.player = playerBuilder.build();

        playerView.setPlayer(player);
        // The built-in controller is off; barraPlayer and dispatchKeyEvent provide all controls.
        playerView.setUseController(false);
        playerView.setKeepScreenOn(true);

        // Applies the current subtitle switch before the first item is set.
        aplicarLegendasDesativadas();

        // The first episode starts once its host lookup answers, after the listener below is
        // attached.
        startEpisode();
        startProgressUpdater();
        // Starts a fresh watchdog with its own token.
        iniciarAntiTravamentoLoop(); // ✅ ANTI-TRAVAMENTO

        if (player != null) {
            Player.Listener listener = new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // 3 = pronto
                    if (state == 3) {

                        // Reapplies the subtitle switch on each transition to ready and shows the
                        // pause icon.
                        aplicarLegendasDesativadas();
                        btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                    }

                    // 4 = fim
                    if (state == 4) {
                        // Captured first so these writes use the URL of the episode that just
                        // ended, since avancarEpisodio goes on to start another.
                        final String urlFim = currentPlayingUrl;

                        // marca como concluído + reseta última posição
                        prefs.edit()
                                .putBoolean("series_done_" + urlFim, true)
                                .putLong("series_pos_" + urlFim, 0L)
                                .apply();

                        // marca o episódio como ASSISTIDO
                        marcarEpisodioAssistido();

                        // Records the finished URL as last played; on the last episode
                        // avancarEpisodio returns early, so these writes are the ones that remain.
                        salvarUltimoGlobal(urlFim);

                        // autoplay do próximo episódio
                        avancarEpisodio();
                    }
                }

                // demais callbacks sem uso
                @Override public void onAvailableCommandsChanged(Player.Commands availableCommands) {}
                @Override public void onCues(CueGroup cueGroup) {}
                @Override public void onEvents(Player eventPlayer, Player.Events events) {}
                @Override public void onIsLoadingChanged(boolean isLoading) {}
                @Override public void onIsPlayingChanged(boolean isPlaying) {}
                @Override @Deprecated public void onLoadingChanged(boolean isLoading) {}
                @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) {}
                @Override public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}
                @Override public void onMetadata(Metadata metadata) {}
                @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
                @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
                @Override public void onPlaybackSuppressionReasonChanged(int reason) {}
                @Override public void onPlayerError(PlaybackException error) {}
                @Override public void onPlayerErrorChanged(PlaybackException error) {}
                @Override @Deprecated public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
                @Override @Deprecated public void onPositionDiscontinuity(int reason) {}
                @Override public void onRenderedFirstFrame() {}
                @Override public void onRepeatModeChanged(int repeatMode) {}
                @Override public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
                @Override public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {}
                @Override public void onSurfaceSizeChanged(int width, int height) {}
                @Override public void onTimelineChanged(Timeline timeline, int reason) {}
                @Override public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {}
                @Override public void onTracksChanged(Tracks tracks) {}
                @Override public void onVideoSizeChanged(VideoSize videoSize) {}
                @Override public void onVolumeChanged(float volume) {}
                @Override @Deprecated public void onCues(List cues) {}
                @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {}
            };
            player.addListener(listener);
        }

        // The first heartbeat goes out 2 s after setup, then every 10 s.
        heartbeatHandler.postDelayed(() -> startHeartbeat(), 2000);
    }

    /**
     * Disables text tracks when subtitlesEnabled is false and enables them when true, keeping the
     * other track parameters as they are; failures are ignored.
     */
    private void aplicarLegendasDesativadas() {
        try {
            ExoPlayer p = player;
            if (p == null) return;

            TrackSelectionParameters.Builder paramsBuilder = p.getTrackSelectionParameters().buildUpon();
            paramsBuilder.setTrackTypeDisabled(3, !subtitlesEnabled); // 3 = faixa de texto (legenda)

            p.setTrackSelectionParameters(paramsBuilder.build());
        } catch (Exception ignored) {}
    }

    /**
     * Watchdog: every 2.5 s it samples the position and reloads the current URL when the player
     * has been buffering with no progress for over 12 s.
     */
    private void iniciarAntiTravamentoLoop() {
        lastPlaybackOkAt = SystemClock.elapsedRealtime();
        lastPosCheckAt = SystemClock.elapsedRealtime();
        lastPosMs = 0L;

        // Captured by this loop; any later increment makes its next run return without reposting.
        final int myToken = ++antiFreezeToken;

        antiFreezeHandler.post(new Runnable() {
            @Override
            public void run() {
                if (myToken != antiFreezeToken) return;

                long now = SystemClock.elapsedRealtime();
                ExoPlayer p = player;

                // 2 = buffering
                boolean stuckBuffering = false;
                try {
                    // Media3 state 2 is STATE_BUFFERING; a getter failure leaves the value false.
                    stuckBuffering = (p != null && p.getPlaybackState() == 2);
                } catch (Exception ignored) {}

                long curPos = 0L;
                try {
                    if (p != null) curPos = p.getCurrentPosition();
                } catch (Exception ignored) {}

                // Se a posição avançou, considera playback OK
                if (now - lastPosCheckAt > 2500) {
                    // Progress counts only if position moved over 300 ms since the last sample,
                    // about 2.5 s ago. A seek backwards does not count as progress. A paused
                    // player is not stalled, so its time does not count towards a reload.
                    if (curPos > lastPosMs + 300 || (p != null && !p.getPlayWhenReady())) {
                        // Refreshing this timestamp restarts the 12 s allowance, so a paused
                        // player or one that advanced more than 300 ms is never reloaded.
                        lastPlaybackOkAt = now;
                    }
                    lastPosMs = curPos;
                    lastPosCheckAt = now;
                }

                // Se ficou muito tempo "buffering" e a posição não anda => refresh
                if (stuckBuffering && (now - lastPlaybackOkAt) > 12_000) {
                    try {
                        String urlFinal = currentPlayingUrl;
                        // Reloads currentPlayingUrl without a MIME type, leaving the format to the
                        // player's own detection.
                        if (p != null) p.stop();
                        if (p != null) p.clearMediaItems();

                        MediaItem media = MediaItem.fromUri(Uri.parse(urlFinal));
                        if (p != null) p.setMediaItems(ImmutableList.of(media));
                        // The reload goes on from where the stream stalled.
                        if (p != null) p.seekTo(curPos);

                        if (p != null) p.prepare();
                        if (p != null) p.setPlayWhenReady(true);

                        lastPlaybackOkAt = now; // evita loop agressivo
                    } catch (Exception ignored) {}
                }

                // Reposts itself until the token changes.
                antiFreezeHandler.postDelayed(this, 2500);
            }
        });
    }

    /* =========================================================
       EPISÓDIO
       ========================================================= */
    private void startEpisode() {
        // The host lookup is a network call, so it runs on a worker thread; the episode starts on
        // the UI thread with its answer, unless another episode was asked for meanwhile.
        final int pedido = index;
        // The index and raw URL are captured now, so the lookup works on the episode requested at
        // this moment.
        final String urlPlaylist = playlist.get(index);
        ThreadsKt.thread(true, false, null, null, -1, () -> {
            // Blocking server call; montarUrlFinal returns the URL unchanged on any failure.
            String urlFinal = montarUrlFinal(urlPlaylist);
            uiHandler.post(() -> {
                // A newer request has moved index, so this late answer is dropped and the newer
                // one plays.
                if (pedido != index) return;

                // From here on, every preference key and favourite check uses the rewritten URL.
                currentPlayingUrl = urlFinal;

                renderTituloBarra();

                // restaura posição do episódio (0 se já concluído)
                boolean concluido = prefs.getBoolean("series_done_" + currentPlayingUrl, false);

                // A done episode restarts from 0; otherwise it resumes from its saved position, 0
                // when none is stored.
                long resumeFrom = 0L;
                if (!concluido) {
                    resumeFrom = prefs.getLong("series_pos_" + currentPlayingUrl, 0L);
                }

                MapsKt.mapOf(new Pair<>("User-Agent", "Mozilla/5.0"), new Pair<>("Accept", "*/*"));

                Uri build = Uri.parse(currentPlayingUrl);

                // ".mp4" anywhere in the URL, ignoring case, gives video/mp4; otherwise detectMime
                // guesses, and null leaves the format to the player.
                String lowerCase = currentPlayingUrl.toLowerCase(Locale.ROOT);
                String mimeType;
                if (StringsKt.contains(lowerCase, ".mp4", false)) {
                    mimeType = "video/mp4";
                } else {
                    mimeType = detectMime(currentPlayingUrl);
                    if (mimeType == null || mimeType.length() == 0) mimeType = null;
                }

                MediaItem mediaItem = new MediaItem.Builder().setUri(build).setMimeType(mimeType).build();

                // The seek to resumeFrom follows setting the item and comes before prepare() and
                // setPlayWhenReady.
                if (player != null) player.setMediaItems(ImmutableList.of(mediaItem));

                if (resumeFrom > 0L && player != null) player.seekTo(resumeFrom);
                // prepare starts loading; setPlayWhenReady decides whether it plays once ready.
                if (player != null) player.prepare();
                // An episode whose lookup answers while the app is left waits for onRestart.
                if (player != null) player.setPlayWhenReady(!parado);
                // Flags this episode to play at onRestart, since it started while the app was
                // away.
                if (parado) retomarAoVoltar = true;

                // Records the new episode as the series' last played and updates the star for its
                // URL.
                salvarUltimoGlobal(currentPlayingUrl);
                atualizarIconeFavorito();

                // mostra a barra por alguns segundos (pra usuário ver botões)
                mostrarBarraEAutoOcultar(true);
            });
            return Unit.INSTANCE;
        });
    }

    // troca o host da URL pelo DNS devolvido pelo servidor (se houver)
    private String montarUrlFinal(String url) {
        // Asks the server for a DNS base tied to the session's mac and puts it in front of the
        // episode's path; a missing session or mac, a failed call or a false "ok" keep the URL as
        // given.
        try {
            // Session values come from the local UserDB; this runs on the worker thread, as does
            // the HTTP call.
            Map<String, String> session = new UserDB(this).get();
            if (session == null) return url;

            String mac = session.get("mac");
            if (mac == null) return url;

            FormBody body = new FormBody.Builder().add("mac", mac).build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(BASE_URL + "/api/get_dns.php");
            requestBuilder.post(body);
            Request request = requestBuilder.build();

            Response responseData = client.newCall(request).execute();
            ResponseBody responseBody = responseData.body();
            if (responseBody != null) {
                String json = responseBody.string();
                responseData.close();

                JSONObject obj = new JSONObject(json);
                if (!obj.optBoolean("ok", false)) return url;

                // Whitespace and trailing slashes are stripped so the base joins the path with one
                // slash.
                String dns = StringsKt.trimEnd(StringsKt.trim(obj.optString("dns", "")).toString(), '/');
                if (StringsKt.isBlank(dns)) return url;

                // The base replaces the original scheme, host and port; only the encoded path is
                // appended, so any query string or fragment of the original URL is not carried
                // over.
                String encodedPath = Uri.parse(url).getEncodedPath();
                if (encodedPath == null) return url;

                return dns.concat(encodedPath);
            }
        } catch (Exception ignored) {}
        // Reached after any exception, or when the response had no body.
        return url;
    }

    /**
     * Writes a watched row with the current wall-clock time for the current season and episode
     * numbers; failures are ignored so playback goes on.
     */
    private void marcarEpisodioAssistido() {
        try {
            // Unknown numbers write no row.
            if (seasonNum <= 0 || episodeNum <= 0) return;

            iptvRepo.getWritableDatabase().execSQL(
                    "INSERT OR REPLACE INTO episodes_watched\n" +
                            "(serie, season, episode, watched, updated_at)\n" +
                            "VALUES (?, ?, ?, 1, ?)",
                    new Object[]{serieName, seasonNum, episodeNum, System.currentTimeMillis()}
            );
        } catch (Exception ignored) {
            // se der erro, não quebra o player
        }
    }

    /**
     * Substring checks anywhere in the lowercased URL, in order, first match wins: a URL
     * containing both ".m3u8" and ".ts" is HLS. No match returns null.
     */
    private String detectMime(String url) {
        String u = url.toLowerCase(Locale.ROOT);
        if (StringsKt.contains(u, ".m3u8", false)) return "application/x-mpegURL";
        if (StringsKt.contains(u, ".mpd", false)) return "application/dash+xml";
        if (StringsKt.contains(u, ".ism", false) || StringsKt.contains(u, ".isml", false)) return "application/vnd.ms-sstr+xml";
        if (StringsKt.contains(u, ".mp4", false) || StringsKt.contains(u, ".m4v", false)) return "video/mp4";
        if (StringsKt.contains(u, ".mkv", false)) return "video/x-matroska";
        if (StringsKt.contains(u, ".webm", false)) return "video/webm";
        if (StringsKt.contains(u, ".ts", false)) return "video/mp2t";
        if (StringsKt.contains(u, ".avi", false)) return "video/avi";
        if (StringsKt.contains(u, ".mov", false)) return "video/quicktime";
        if (StringsKt.contains(u, ".flv", false)) return "video/x-flv";
        if (StringsKt.contains(u, ".3gp", false)) return "video/3gpp";
        if (StringsKt.contains(u, ".3g2", false)) return "video/3gpp2";
        if (StringsKt.contains(u, ".wmv", false)) return "video/x-ms-wmv";
        return null;
    }

    /* =========================================================
       PROGRESSO (UI)
       ========================================================= */
    private void startProgressUpdater() {

        // Runs every 900 ms on the main thread until onStop or onDestroy clears progressHandler;
        // onRestart starts a new one.
        final Runnable update = new Runnable() {
            @Override
            public void run() {
                refreshProgress(SeriesPlayerActivity.this);
                progressHandler.postDelayed(this, 900);
            }
        };

        progressHandler.post(update);
    }

    /**
     * Updates the seek bar and time labels and feeds the light autosave; an unknown duration
     * (negative, as Media3 reports it) shows "--:--" and saves nothing.
     */
    static void refreshProgress(SeriesPlayerActivity a) {
        if (a.player != null) {
            long dur = a.player.getDuration();
            long pos = a.player.getCurrentPosition();

            if (dur > 0) {
                // Example: position 90,000 ms of 3,600,000 ms gives 2; the result is clamped to
                // 0..100.
                int percent = (int) ((pos * 100) / dur);
                a.seekBar.setProgress(RangesKt.coerceIn(percent, 0, 100));

                a.txtCurrentTime.setText(a.formatTime(pos));
                a.txtTotalTime.setText(a.formatTime(dur));

                a.salvarProgressoLeve(pos, dur);
            } else {
                a.txtCurrentTime.setText(a.formatTime(pos));
                a.txtTotalTime.setText("--:--");
            }
        }
    }

    /**
     * Example: 125,000 ms gives "02:05"; minutes do not wrap into hours, so 3,725,000 ms gives
     * "62:05".
     */
    private String formatTime(long ms) {
        long totalSec = ms / 1000;
        long m = totalSec / 60;
        long s = totalSec % 60;
        return String.format("%02d:%02d", m, s);
    }

    /**
     * Throttled save called from refreshProgress; it does nothing for a URL already marked done,
     * and at 97 % or more marks it done with position 0.
     */
    private void salvarProgressoLeve(long pos, long dur) {
        final String urlAtual = currentPlayingUrl;

        // se já marcado como assistido, mantém 0 e não atualiza
        if (prefs.getBoolean("series_done_" + urlAtual, false)) return;

        long now = SystemClock.elapsedRealtime();

        // calcula % e marca como concluído NO FINAL
        long pct = 0;
        // Integer division truncates: 58,100 of 60,000 ms gives 96, not yet done; 58,200 gives 97.
        if (dur > 0) pct = (pos * 100) / dur;

        if (dur > 0 && pct >= 97) {
            prefs.edit()
                    .putBoolean("series_done_" + urlAtual, true)
                    .putLong("series_pos_" + urlAtual, 0L)
                    .putLong("series_dur_" + urlAtual, dur)
                    .apply();

            // marca o episódio como ASSISTIDO
            marcarEpisodioAssistido();

            salvarUltimoGlobal(urlAtual);
            return;
        }

        // só salva se mudou bastante OU já passou tempo suficiente (evita spam)
        long delta = (lastSavedPos < 0) ? Long.MAX_VALUE : Math.abs(pos - lastSavedPos);
        boolean byTime = (now - lastSavedAt) >= 2500;
        boolean byPos = delta >= 1500; // ~1.5s

        if (!byPos && !byTime) return;

        lastSavedPos = pos;
        lastSavedAt = now;

        prefs.edit()
                .putLong("series_pos_" + urlAtual, pos)
                .putLong("series_dur_" + urlAtual, dur)
                .apply();

        salvarUltimoGlobal(urlAtual);
    }

    /**
     * Immediate save after seeks, pauses and lifecycle events; unlike the light save, it also
     * writes for a URL already marked done.
     */
    private void salvarProgressoForcado() {
        String urlAtual = currentPlayingUrl;
        // Before the first lookup answers, the raw playlist entry is used as the key instead of
        // the rewritten URL.
        if (StringsKt.isBlank(urlAtual)) {
            urlAtual = CollectionsKt.getOrNull(playlist, index);
            if (urlAtual == null) return;
        }

        if (player == null) return;

        long pos = player.getCurrentPosition();
        long dur = player.getDuration();

        // perto do fim (97%): já marca como concluído
        if (dur > 0 && pos >= dur * 0.97f) {
            prefs.edit()
                    .putBoolean("series_done_" + urlAtual, true)
                    .putLong("series_pos_" + urlAtual, 0L)
                    .putLong("series_dur_" + urlAtual, dur)
                    .apply();

            marcarEpisodioAssistido();
        } else {
            prefs.edit()
                    .putLong("series_pos_" + urlAtual, pos)
                    .putLong("series_dur_" + urlAtual, dur)
                    .apply();
        }

        salvarUltimoGlobal(urlAtual);
    }

    // -------------------- ÚLTIMO REPRODUZIDO --------------------

    private String serieKey() {
        // chave padrão sem acento/caixa alta
        String s = StringsKt.trim(serieName).toString();
        // Builds a key that ignores accents, case and outer spaces: NFD splits each accented
        // letter, the pattern removes the marks, then the text is lowercased, so "Ação" and " acao
        // " map to the same key.
        String norm = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD);
        Pattern p = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        String ascii = p.matcher(norm).replaceAll("");
        // The key is the decimal string of String.hashCode, so two different names can share a
        // key.
        return String.valueOf(ascii.toLowerCase(Locale.ROOT).hashCode());
    }

    /**
     * Per-series keys written by salvarUltimoGlobal.
     */
    private String keyLastUrl() { return "series_last_url_" + serieKey(); }
    private String keyLastSeason() { return "series_last_season_" + serieKey(); }
    private String keyLastEpisodeNum() { return "series_last_episodenum_" + serieKey(); }
    private String keyLastIndex() { return "series_last_index_" + serieKey(); }
    private String keyLastSeasonNum() { return "series_last_seasonnum_" + serieKey(); }

    /**
     * Records the series' last played URL (also under its season), season, episode and index.
     * Both episode and index are stored as they are, even when episodeNum is -1.
     */
    private void salvarUltimoGlobal(String urlAtual) {
        // salva o “último reproduzido” da série
        prefs.edit()
                .putString(keyLastUrl(), urlAtual)
                .putString("series_last_url_s" + seasonNum + "_" + serieKey(), urlAtual)
                .putInt(keyLastSeason(), (seasonNum > 0 ? seasonNum : prefs.getInt(keyLastSeason(), -1)))
                .putInt(keyLastSeasonNum(), seasonNum)
                .putInt(keyLastEpisodeNum(), episodeNum)
                .putInt(keyLastIndex(), index)
                .apply();
    }

    /* =========================================================
       UI: Barra / Título
       ========================================================= */
    private void renderTituloBarra() {
        // Unknown season or episode numbers show as "?".
        String season = (seasonNum > 0) ? String.valueOf(seasonNum) : "?";
        String ep = (episodeNum > 0) ? String.valueOf(episodeNum) : "?";

        // The intent's episode title wins; otherwise titles[index] is used, or nothing when the
        // list is shorter.
        String nomeEp = episodeTitle;
        if (StringsKt.isBlank(nomeEp)) {
            nomeEp = CollectionsKt.getOrNull(titles, index);
            if (nomeEp == null) nomeEp = "";
        }

        // tira marcações de temporada/episódio do título
        nomeEp = makeCleanEpisodeTitle(nomeEp);

        // Topo grande: nome da série
        txtTitle.setText(serieName);

        // Linha pequena: temporada - episódio - título
        if (nomeEp.length() > 0) {
            // Caption with the title: "Temporada: 1 • Episódio: 3 • O Piloto"; without it, the
            // last part is left off.
            txtEpisodioBarra.setText(
                    "Temporada: " + season + " • Episódio: " + ep + " • " + nomeEp
            );
        } else {
            txtEpisodioBarra.setText(
                    "Temporada: " + season + " • Episódio: " + ep
            );
        }
    }

    /**
     * Removes season/episode tags from a title. Example: "S01E03 - O Piloto" loses "S01E03", "-"
     * becomes a space, and runs of spaces collapse to " O Piloto" before the final trim call.
     */
    private String makeCleanEpisodeTitle(String raw) {
        // The tag patterns need one or two digits and word boundaries: "S1E2" and "s01 e10" are
        // removed, but "S001E01" is kept.
        String t = raw;

        // remove padrões do tipo S01E01 / S1E1
        t = Pattern.compile("\\bS\\d{1,2}E\\d{1,2}\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(t).replaceAll("");
        // remove S1 E1 / S01 E10
        t = Pattern.compile("\\bS\\d{1,2}\\s*E\\d{1,2}\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(t).replaceAll("");
        // remove palavras comuns
        t = Pattern.compile("\\bTEMPORADA\\s*\\d+\\s*EPIS[ÓO]DIO\\s*\\d+\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(t).replaceAll("");
        t = Pattern.compile("\\bSEASON\\s*\\d+\\s*EPISODE\\s*\\d+\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(t).replaceAll("");

        // limpa separadores e espaços
        t = t.replaceAll("[-–—|:]", " ");
        t = t.replaceAll("\\s+", " ");
        return StringsKt.trim(t).toString();
    }

    // foco: um "contorno" (não pinta a barra toda)
    private void aplicarBordaFoco(View v) {
        // Focusable in touch mode too, so a touch also moves focus and shows the outline.
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);

        final GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.TRANSPARENT);
        normal.setCornerRadius(18f);
        normal.setStroke(0, Color.TRANSPARENT);

        final GradientDrawable foco = new GradientDrawable();
        foco.setColor(Color.TRANSPARENT);
        foco.setCornerRadius(18f);
        // Focused state: transparent fill with a 4 px red outline and 18 px corners; the normal
        // state has no stroke.
        foco.setStroke(4, Color.parseColor("#FF0000"));

        v.setBackground(normal);

        // Each focus change between buttons calls mostrarBarraEAutoOcultar, so moving around the
        // bar restarts its 5 s hide timer.
        v.setOnFocusChangeListener((view, hasFocus) -> {
            view.setBackground(hasFocus ? foco : normal);

            // se focou em qualquer botão, mostra a barra
            if (hasFocus) mostrarBarraEAutoOcultar(false);
        });
    }

    /**
     * Checks favourite status by the current rewritten URL under the "series" type.
     */
    private void atualizarIconeFavorito() {
        String url = currentPlayingUrl;

        boolean fav = iptvRepo.isFavorite("series", url);
        btnFavorite.setImageResource(
                fav ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off
        );
    }

    private void atualizarIconeLegenda() {
        btnSubtitle.setImageResource(
                subtitlesEnabled ? android.R.drawable.presence_online : android.R.drawable.presence_invisible
        );
    }

    /* =========================================================
       Mostrar/Ocultar barra + Navegação
       ========================================================= */
    private void mostrarBarraEAutoOcultar(boolean focarPlayPause) {
        // Shows the bar, then restarts the 5 s hide countdown.
        mostrarBarraSemAgendarOcultar(focarPlayPause);
        agendarOcultarBarra();
    }

    /**
     * ✅ Mostra SEM agendar ocultação automática (usado no onStartTrackingTouch)
     */
    private void mostrarBarraSemAgendarOcultar(boolean focarPlayPause) {
        // Visibility and the flag change together so key handling matches what is on screen.
        barraPlayer.setVisibility(View.VISIBLE);
        isButtonBarVisible = true;
        if (focarPlayPause) {
            // foca o play/pause
            uiHandler.post(() -> {
                // Posted so focus moves after the current event; the 1.2 s lock stops a hide that
                // is already due from firing right away.
                btnPlayPause.requestFocus();
                bloquearOcultarBarra(1200);
            });
        }
    }

    private void agendarOcultarBarra() {
        // Cancelling the previous task keeps a single hide pending, so the 5 s always counts from
        // the latest call.
        if (hideBarRunnable != null) uiHandler.removeCallbacks(hideBarRunnable);

        hideBarRunnable = () -> hideOverlay(this);
        // Hide attempt 5 s after the bar was last shown.
        uiHandler.postDelayed(hideBarRunnable, 5000);
    }

    /**
     * Hides the bar and returns focus to the player view once hiding is allowed; otherwise it
     * checks again every 400 ms.
     */
    static void hideOverlay(SeriesPlayerActivity a) {
        // ainda bloqueado: tenta de novo em seguida
        if (!a.podeOcultarBarra()) {
            // Reposts the same task, so agendarOcultarBarra's removeCallbacks also cancels these
            // retries.
            a.uiHandler.postDelayed(a.hideBarRunnable, 400);
            return;
        }
        a.barraPlayer.setVisibility(View.INVISIBLE);
        a.isButtonBarVisible = false;
        a.barraPlayer.clearFocus();
        a.playerView.requestFocus();
    }

    /**
     * Goes back 15 s, clamped at 0, saves right away and holds the bar for 1.2 s.
     */
    private void voltar15s() {
        try {
            ExoPlayer p = player;
            if (p == null) return;
            long target = p.getCurrentPosition() - 15000;
            if (target < 0) target = 0;
            p.seekTo(target);

            salvarProgressoForcado();
            bloquearOcultarBarra(1200);
        } catch (Exception ignored) {}
    }

    /**
     * Resets the left episode's position to 0 (its done flag stays) and plays the previous one; on
     * the first entry it restarts the current episode from 0.
     */
    private void voltarEpisodio() {
        if (playlist.isEmpty()) return;

        if (index - 1 >= 0) {
            String oldUrl = currentPlayingUrl;
            if (oldUrl == null) return;

            prefs.edit().putLong("series_pos_" + oldUrl, 0).apply();
            index--;

            // Unknown episode numbers (0 or less) stay as they are.
            if (episodeNum > 0) episodeNum--;

            lastSavedPos = -1;
            lastSavedAt = 0;

            startEpisode();
        } else {
            try {
                if (player != null) player.seekTo(0L);
                salvarProgressoForcado();
            } catch (Exception ignored) {}
        }
    }

    /**
     * isPlaying is false while buffering or paused, so a press in those states calls play().
     */
    private void togglePlayPause() {
        if (player == null) return;

        if (player.isPlaying()) {
            player.pause();
            btnPlayPause.setImageResource(android.R.drawable.ic_media_play);

            salvarProgressoForcado();
            // The pause is saved at once rather than waiting for the next light save.
            salvarUltimoGlobal(currentPlayingUrl);
        } else {
            player.play();
            btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    /**
     * Flips the flag, applies it to the player and updates the icon.
     */
    private void toggleSubtitles() {
        subtitlesEnabled = !subtitlesEnabled;
        aplicarLegendasDesativadas();
        atualizarIconeLegenda();
        bloquearOcultarBarra(1200);
    }

    /**
     * While the bar is hidden, the first arrow or OK key only shows it and is consumed. Rewind and
     * fast-forward keys always act and are consumed. Other keys, and arrows once the bar is
     * visible, go to normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // 19/20 = CIMA/BAIXO, 21/22 = ESQUERDA/DIREITA, 23/66 = OK, 89/90 = 15s
        // BACK segue pro onBackPressed
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            // Only key-down events are examined; key-up events always go to normal dispatch.
            switch (event.getKeyCode()) {

                // REW (89) e FFWD (90): 15s
                case KeyEvent.KEYCODE_MEDIA_REWIND: // 89
                    mostrarBarraEAutoOcultar(true);
                    voltar15s();
                    bloquearOcultarBarra(1200);
                    return true;

                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: // 90
                    mostrarBarraEAutoOcultar(true);
                    adiantar15s();
                    bloquearOcultarBarra(1200);
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN: // 20 = SETA BAIXO
                    if (!isButtonBarVisible) {
                        // ✅ primeira seta baixo mostra a barra e NÃO navega (só exibe)
                        mostrarBarraEAutoOcultar(true);
                        return true;
                    }
                    // ✅ se já está visível, deixa o sistema navegar 1 passo pro botão abaixo
                    break;

                case KeyEvent.KEYCODE_DPAD_UP: // 19 = SETA CIMA
                    if (!isButtonBarVisible) {
                        // ✅ primeira seta cima mostra a barra e NÃO navega (só exibe)
                        mostrarBarraEAutoOcultar(true);
                        return true;
                    }
                    // ✅ se já está visível, deixa o sistema navegar 1 passo pro botão acima
                    break;

                // ✅ a partir da segunda seta, NÃO reescreve foco (deixa o framework navegar 1 por clique)
                case KeyEvent.KEYCODE_DPAD_LEFT: // 21
                    if (!isButtonBarVisible) {
                        mostrarBarraEAutoOcultar(true);
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT: // 22
                    if (!isButtonBarVisible) {
                        mostrarBarraEAutoOcultar(true);
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_CENTER: // 23
                case KeyEvent.KEYCODE_ENTER:       // 66
                    // ✅ se barra oculta: OK só MOSTRA e PARA (não executa play/pause)
                    if (!isButtonBarVisible) {
                        mostrarBarraEAutoOcultar(true);
                        return true; // ✅ impede qualquer clique automático
                    }

                    // ✅ se a barra está visível MAS o foco está FORA da barra, o OK também só foca a barra (não executa clique)
                    if (!isFocusDentroDaBarra()) {
                        btnPlayPause.requestFocus();
                        bloquearOcultarBarra(1200);
                        return true;
                    }
                    break;
            }
        }

        // Also reached for arrows with the bar visible, so the framework moves focus one step per
        // press.
        return super.dispatchKeyEvent(event);
    }

    /**
     * True when focus is on one of the bar's seven buttons or the seek bar.
     */
    private boolean isFocusDentroDaBarra() {
        View f = getCurrentFocus();
        if (f == null) return false;

        // se o foco está em qualquer botão da barra ou no seekbar, consideramos "dentro da barra"
        return f.equals(btnPlayPause)
                || f.equals(btnRewind15)
                || f.equals(btnForward15)
                || f.equals(btnBack)
                || f.equals(btnForward)
                || f.equals(btnFavorite)
                || f.equals(btnSubtitle)
                || f.equals(seekBar);
    }

    /* =========================================================
       Heartbeat
       ========================================================= */
    private void sendHeartbeat() {

        // Reads the session and player state on the main thread; only the HTTP post runs on a
        // worker thread.
        Map<String, String> session = new UserDB(this).get();
        if (session == null) return;

        String mac = session.get("mac");
        if (mac == null) return;

        // Sends the raw playlist entry for index, not the rewritten currentPlayingUrl.
        String urlAtual = CollectionsKt.getOrNull(playlist, index);
        if (urlAtual == null) return;

        FormBody.Builder form = new FormBody.Builder();
        form.add("mac", mac);
        form.add("content_type", "series");
        form.add("content_title", serieName);
        form.add("content_logo", serieCover); // capa da série (se tiver)
        form.add("content_url", urlAtual);
        // Duration is sent as the player reports it, which is negative while unknown.
        form.add("position_ms", player != null ? String.valueOf(player.getCurrentPosition()) : "0");
        form.add("duration_ms", player != null ? String.valueOf(player.getDuration()) : "0");
        form.add("is_playing", (player != null && player.isPlaying()) ? "1" : "0");
        form.add("app_screen", "SeriesPlayerActivity");
        form.add("app_version", "1.0");

        FormBody body = form.build();

        ThreadsKt.thread(
                true,
                false,
                null,
                null,
                -1,
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        try {
                            Request.Builder requestBuilder = new Request.Builder();
                            requestBuilder.url(BASE_URL + "/api/heartbeat.php");
                            requestBuilder.post(body);
                            Request request = requestBuilder.build();
                            // The response is closed unread and failures are ignored; heartbeats
                            // are not retried.
                            client.newCall(request).execute().close();
                        } catch (Exception ignored) {}
                        return Unit.INSTANCE;
                    }
                }
        );
    }

    /**
     * Each start posts one loop; onRestart calls it again after onStop cleared the handler.
     */
    private void startHeartbeat() {
        heartbeatHandler.post(new Runnable() {
            @Override
            public void run() {
                sendHeartbeat();
                // Posts again 10 s after each send. This stops when onStop or onDestroy clears
                // heartbeatHandler.
                heartbeatHandler.postDelayed(this, 10000);
            }
        });
    }

    /**
     * Keyed by the current rewritten URL; the title falls back from the series name to
     * titles[index], then to the URL itself.
     */
    private void toggleFavorite() {
        String urlAtual = currentPlayingUrl;

        String title = serieName;
        if (StringsKt.isBlank(title)) {
            title = CollectionsKt.getOrNull(titles, index);
            if (title == null) title = urlAtual;
        }

        // The repository returns the new state, which sets the star directly.
        boolean isFav = iptvRepo.toggleFavorite(
                "series",
                title,
                serieCover,
                urlAtual,
                "Séries"
        );

        btnFavorite.setImageResource(
                isFav ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off
        );
    }

    /**
     * Saves progress, then either reveals a hidden bar or, when the bar is showing, leaves the
     * screen; so the first back press from a hidden bar only shows it.
     */
    @Override
    public void onBackPressed() {
        salvarProgressoForcado();
        salvarUltimoGlobal(currentPlayingUrl);

        if (!isButtonBarVisible) {
            mostrarBarraEAutoOcultar(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        // Saves on every pause, including when the screen is only partly covered.
        salvarProgressoForcado();
        salvarUltimoGlobal(currentPlayingUrl);
        super.onPause();
    }

    /**
     * Leaving the app pauses the episode and stops the progress updates and heartbeats;
     * onRestart starts them again, and the episode plays on if it was playing.
     */
    @Override
    public void onStop() {
        // Clearing both handlers ends the progress and heartbeat loops; the watchdog keeps
        // running, and with play-when-ready false it sees no stall.
        super.onStop();
        progressHandler.removeCallbacksAndMessages(null);
        heartbeatHandler.removeCallbacksAndMessages(null);
        parado = true;
        // Captured before pause() so onRestart knows whether the episode was set to play.
        retomarAoVoltar = player != null && player.getPlayWhenReady();
        if (player != null) player.pause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        parado = false;
        // parado is cleared first, so an episode whose lookup answers from here on plays at once.
        if (player != null && retomarAoVoltar) player.play();
        startProgressUpdater();
        startHeartbeat();
    }

    /**
     * Stops the loops and the pending hide, saves while the player still exists, ends the
     * watchdog, then releases the player.
     */
    @Override
    public void onDestroy() {
        progressHandler.removeCallbacksAndMessages(null);
        heartbeatHandler.removeCallbacksAndMessages(null);
        if (hideBarRunnable != null) uiHandler.removeCallbacks(hideBarRunnable);

        // Must run before release, since it reads the player's position and duration.
        salvarProgressoForcado();

        // ✅ ANTI-TRAVAMENTO: mata watchdog/handlers
        antiFreezeToken++;
        antiFreezeHandler.removeCallbacksAndMessages(null);

        try {
            if (player != null) player.release();
        } catch (Exception ignored) {}
        // Setting player to null turns the player-guarded steps in callbacks still queued on
        // uiHandler into no-ops.
        player = null;
        super.onDestroy();
    }

    public static final class Companion {
        private Companion() {}
    }

}
