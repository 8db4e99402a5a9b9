package com.vellenix.tv;

import Q.P_2;
import Q.i0_2;

import X.n_2;

import t1.f_2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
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

import androidx.media3.ui.PlayerView;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class PlayerActivity extends Activity {

    private final String BASE_URL = BaseUrl.INSTANCE.getBASE();

    // ✅ Client reaproveitado
    private final W1.t_2 client;
    {
        W1.s_2 clientBuilder = new W1.s_2();
        clientBuilder.a(5L, TimeUnit.SECONDS);
        clientBuilder.b(6L, TimeUnit.SECONDS);
        client = new W1.t_2(clientBuilder);
    }

    private X.r_2 player;
    private f0.o_2 trackSelector;

    private SharedPreferences prefs;

    private IPTVRepo iptvRepo;

    // UI
    private PlayerView playerView;
    private ImageButton btnPlayPause, btnBack, btnForward, btnFavorite, btnSubtitle;
    private SeekBar seekBar;
    private TextView txtCurrentTime, txtTotalTime, txtTitle;
    private ImageView imgCover;
    private LinearLayout barraPlayer;

    private final f_2 coverOptions;
    {
        t1.a_2 opts = new f_2()
                .t(new k1.w_2(28), true)
                .f();

        coverOptions = (f_2) opts.p(k1.o_2.i, false);
    }

    private String streamUrl = "";
    private String contentTitle = "";
    private String contentLogo = "";
    private boolean subtitlesEnabled = false;

    // ✅ gesto seekbar
    private boolean seekIsBeingChanged = false;

    // ✅ auto-hide
    private Runnable hideBarRunnable;
    private long bloqueioOcultarBarraAteMs = 0L;

    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_player);

        // prefs must be assigned before iniciarPlayer, which reads the saved position from it.
        prefs = getSharedPreferences("PlayerPrefs", MODE_PRIVATE);
        iptvRepo = new IPTVRepo(getApplicationContext());

        streamUrl = getIntent().getStringExtra("url");
        if (streamUrl == null) streamUrl = "";

        contentTitle = getIntent().getStringExtra("title");
        if (contentTitle == null) contentTitle = "Sem título";

        contentLogo = getIntent().getStringExtra("logo");
        if (contentLogo == null) contentLogo = "";

        isFullScreen = getIntent().getBooleanExtra("isFullScreen", false);
        // An empty URL ends the activity before any view lookup or player setup runs.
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

        // With an empty logo nothing is loaded, and imgCover keeps whatever the layout gives it.
        if (contentLogo.length() > 0) {
            com.bumptech.glide.l_2 w = com.bumptech.glide.b_2.c(this)
                    .b(this)
                    .e(contentLogo)
                    .a(coverOptions);

            w.D(imgCover);
        }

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

        btnPlayPause.setOnClickListener(v -> { togglePlayPause(); mostrarBarraEAutoOcultar(true); });
        btnBack.setOnClickListener(v -> { seekBack(); mostrarBarraEAutoOcultar(true); });
        btnForward.setOnClickListener(v -> { seekForward(); mostrarBarraEAutoOcultar(true); });
        btnFavorite.setOnClickListener(v -> { toggleFavorite(); mostrarBarraEAutoOcultar(true); });
        btnSubtitle.setOnClickListener(v -> {
            toggleSubtitles();
            // false keeps focus on the subtitle button instead of moving it to play/pause.
            mostrarBarraEAutoOcultar(false);

            // ✅ devolve o foco ao botão de legenda na próxima passagem do handler
            uiHandler.post(() -> btnSubtitle.requestFocus());

            // ✅ evita a barra sumir rápido
            bloquearOcultarBarra(1200L);
        });

        seekBar.setFocusable(true);
        seekBar.setFocusableInTouchMode(true);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (!fromUser || player == null) return;

                if (((X.G_2) player).D() > 0) {
                    // This treats progress as a percentage of D(). For example, D() = 7,200,000
                    // and progress 25 give 1,800,000. Nothing is sought while D() is 0 or
                    // negative, which avoids a division-style jump to 0.
                    long novoTempo = (((X.G_2) player).D() * progress) / 100;
                    ((Q.g_2) player).l(5, novoTempo);
                    bloquearOcultarBarra(1200L);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the flag is set, podeOcultarBarra refuses to hide regardless of the time
                // lock.
                seekIsBeingChanged = true;
                // trava bem alto enquanto o usuário está arrastando
                bloquearOcultarBarra(60_000L);
                mostrarBarraSemAgendarOcultar(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekIsBeingChanged = false;
                // depois de soltar, dá uma folga e reagenda hide
                bloquearOcultarBarra(1000L);
                mostrarBarraEAutoOcultar(false);
            }
        });

        iniciarPlayer();

        // The bar starts hidden and is shown 350 ms later with play/pause focused.
        barraPlayer.setVisibility(View.INVISIBLE);
        // estado inicial: mostra a barra e foca o play/pause
        uiHandler.postDelayed(() -> {
            mostrarBarraEAutoOcultar(true);
            btnPlayPause.requestFocus();
        }, 350);

        atualizarIconeLegenda();
    }

    // =========================
    // KEY TV
    // =========================

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is handled here; key-up and other actions pass through unchanged.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);

        int code = event.getKeyCode();

        // ✅ Enter libera foco “visível”
        if (code == KeyEvent.KEYCODE_ENTER ||
                code == KeyEvent.KEYCODE_DPAD_CENTER) {

            // While the bar is hidden, the first press only reveals it and is consumed. The
            // focused view never sees that press.
            if (barraPlayer.getVisibility() != View.VISIBLE) {
                mostrarBarraEAutoOcultar(true);
                uiHandler.post(() -> {
                    btnPlayPause.requestFocus();
                });
                return true;
            }

            // Pressing Enter with the bar visible but focus elsewhere pulls focus back to
            // play/pause. The press is consumed, so it does not also click the other view.
            if (!isFocusDentroDaBarra()) {
                btnPlayPause.requestFocus();
                bloquearOcultarBarra(1200L);
                return true;
            }
        }

        // ✅ teclas de direção principais mostram a barra e focam o botão play/pause
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            // When the bar is hidden, left and right also seek 10 s, besides showing the bar. Once
            // the bar is visible they fall through to normal focus movement.
            if (barraPlayer.getVisibility() != View.VISIBLE) {
                mostrarBarraEAutoOcultar(true);
                seekBack();
                uiHandler.post(() -> {
                    btnPlayPause.requestFocus();
                });
                return true;
            }
        }

        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (barraPlayer.getVisibility() != View.VISIBLE) {
                mostrarBarraEAutoOcultar(true);
                seekForward();
                uiHandler.post(() -> {
                    btnPlayPause.requestFocus();
                });
                return true;
            }
        }

        if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (barraPlayer.getVisibility() != View.VISIBLE) {
                mostrarBarraEAutoOcultar(true);
                uiHandler.post(() -> {
                    btnPlayPause.requestFocus();
                });
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    // =========================
    // FOCO DA BARRA
    // =========================

    private boolean isFocusDentroDaBarra() {
        View f = getCurrentFocus();
        if (f == null) return false;

        // Compares against the six bar controls by identity. A newly added control must be listed
        // here, or Enter on it will jump focus back to play/pause.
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
        if (seekIsBeingChanged) return false;
        if (now < bloqueioOcultarBarraAteMs) return false;
        return true;
    }

    private void mostrarBarraEAutoOcultar(boolean focarPlayPause) {
        mostrarBarraSemAgendarOcultar(focarPlayPause);
        agendarOcultarBarra();
    }

    private void mostrarBarraSemAgendarOcultar(boolean focarPlayPause) {
        barraPlayer.setVisibility(View.VISIBLE);

        // The focus request is posted so it runs after the visibility change. It also adds a 1,200
        // ms lock at that moment.
        if (focarPlayPause) {
            uiHandler.post(() -> {
                btnPlayPause.requestFocus();
                bloquearOcultarBarra(1200L);
            });
        }

    }

    private void agendarOcultarBarra() {
        if (hideBarRunnable != null) {
            uiHandler.removeCallbacks(hideBarRunnable);
        }

        // oculta a barra após 5s; enquanto estiver travada, tenta de novo a cada 400ms
        hideBarRunnable = () -> {
            if (!podeOcultarBarra()) {
                uiHandler.postDelayed(hideBarRunnable, 400L);
                return;
            }

            barraPlayer.setVisibility(View.INVISIBLE);
            barraPlayer.clearFocus();

            playerView.requestFocus();
        };

        uiHandler.postDelayed(hideBarRunnable, 5000L);
    }

    /**
     * The lock only ever moves later: a shorter call made while a longer lock is active does
     * nothing. For example, after the 60,000 ms drag lock, a 1,000 ms call leaves the 60,000 ms
     * deadline in place.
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
        // Any exception while applying track parameters is dropped, and the previous parameters
        // stay in place.
        try {
            if (player == null) return;

            X.G_2 adapter = (X.G_2) player;

            f0.g_2 builder = new f0.g_2(adapter.H());
            // desativa as faixas de texto (tipo 3) quando as legendas estão desligadas
            builder.h(3, !subtitlesEnabled);
            adapter.X(new f0.h_2(builder));

        } catch (Exception ignored) {
        }
    }

    private void atualizarIconeLegenda() {
        btnSubtitle.setImageResource(
                subtitlesEnabled
                        ? android.R.drawable.presence_online
                        : android.R.drawable.presence_invisible
        );
    }

    private void toggleSubtitles() {
        subtitlesEnabled = !subtitlesEnabled;
        aplicarLegendas();
        atualizarIconeLegenda();

        bloquearOcultarBarra(1200L);
    }

    // =========================
    // HEARTBEAT
    // =========================

    private final class HeartbeatSender extends Q1.c_2 implements P1.a_2 {
        final W1.k_2 body;

        HeartbeatSender(W1.k_2 body) {
            super(0);
            this.body = body;
        }

        @Override
        public Object invoke() {
            doSend();
            return D1.f_2.c;
        }

        public final void doSend() {
            try {
                L0.h_2 requestBuilder = new L0.h_2();
                requestBuilder.g(PlayerActivity.this.BASE_URL + "/api/heartbeat.php");
                requestBuilder.f(this.body);
                W1.v_2 request = requestBuilder.a();

                // The response is closed straight away because only the request matters. Any
                // failure is dropped, and the next 10 s tick simply tries again.
                PlayerActivity.this.client.a(request).c().close();

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sends nothing when no credentials are stored or they hold no "mac". Position and duration go
     * as decimal strings, and as "0" when there is no player.
     */
    private void sendHeartbeat() {
        Map<String, String> creds = new UserDB(this).get();
        if (creds == null) return;

        String mac = creds.get("mac");
        if (mac == null) return;

        boolean isPlaying = false;
        if (player != null) {
            isPlaying = ((Q.g_2) player).g();
        }

        G.g_2 paramsBuilder = new G.g_2(4);
        paramsBuilder.C("mac", mac);
        paramsBuilder.C("content_type", "movie");
        paramsBuilder.C("content_title", contentTitle);
        paramsBuilder.C("content_logo", contentLogo);
        paramsBuilder.C("content_url", streamUrl);

        String positionMs = "0";
        if (player != null) {
            positionMs = Long.valueOf(((X.G_2) player).y()).toString();
        }
        paramsBuilder.C("position_ms", positionMs);

        String durationMs = "0";
        if (player != null) {
            durationMs = Long.valueOf(((X.G_2) player).D()).toString();
        }
        paramsBuilder.C("duration_ms", durationMs);

        String playingStr = "0";
        if (isPlaying) {
            playingStr = "1";
        }
        paramsBuilder.C("is_playing", playingStr);

        paramsBuilder.C("app_screen", "PlayerActivity");
        paramsBuilder.C("app_version", "1.0");

        W1.k_2 body = paramsBuilder.D();
        // Only the request body is built here. The HTTP call itself runs inside
        // HeartbeatSender.doSend.
        e2.l_2.r(false, false, 0, new HeartbeatSender(body), 31);
    }

    private void startHeartbeat() {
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
        // These calls repeat the numbers passed to the constructor below, each paired with a name
        // (for example 600 against 250). If one value changes here, it must change in the
        // constructor too, and the reverse.
        X.j_2.a(250, 0, "bufferForPlaybackMs", "0");
        X.j_2.a(600, 0, "bufferForPlaybackAfterRebufferMs", "0");
        X.j_2.a(600, 250, "minBufferMs", "bufferForPlaybackMs");
        X.j_2.a(600, 600, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
        X.j_2.a(7000, 600, "maxBufferMs", "minBufferMs");
        X.j_2 loadControl = new X.j_2(new g0.e(), 600, 7000, 250, 600, true);

        trackSelector = new f0.o_2(this);
        f0.g_2 parameters = new f0.g_2(trackSelector.e());
        parameters.d = Integer.MAX_VALUE;
        parameters.y = true;
        parameters.C = true;
        parameters.t = Q.n0_2.c(new String[]{"pt"});
        parameters.w = false;
        parameters.v = 0;
        parameters.g();
        trackSelector.l(new f0.h_2(parameters));

        D0.e defaultHttpDataSourceFactory = new D0.e(1);
        defaultHttpDataSourceFactory.j = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
        defaultHttpDataSourceFactory.h = true;
        defaultHttpDataSourceFactory.f = 20000;
        defaultHttpDataSourceFactory.g = 30000;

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

        defaultHttpDataSourceFactory.d(headers);


        D0.i_2 dataSourceFactory = new D0.i_2(this, defaultHttpDataSourceFactory);
        d0.l_2 mediaSourceFactory = new d0.l_2(dataSourceFactory);

        X.q_2 playerBuilder = new X.q_2(this);
        playerBuilder.d(trackSelector);
        playerBuilder.b(loadControl);
        T.a_2.j(!playerBuilder.s);
        n_2 sourceFactoryAdapter = new n_2(3, mediaSourceFactory);
        playerBuilder.d = sourceFactoryAdapter;
        player = playerBuilder.a();

        playerView.setPlayer((X.G_2) player);
        playerView.setUseController(false);
        playerView.setKeepScreenOn(true);

        aplicarLegendas();

        // All three save paths share the key "movie_pos_" plus the stream URL, so the same URL
        // resumes from its last saved position. A missing or 0 value starts from the beginning.
        long savedPos = prefs.getLong("movie_pos_" + streamUrl, 0L);

        Q.y_2 clippingBuilder = new Q.y_2();
        Q.B_2 drmBuilder = new Q.B_2();

        List subs = Collections.emptyList();
        A1.W_2 emptyImmutableList = A1.W_2.j;
        Q.G_2 requestMetadata = Q.G_2.h;

        Uri uri = Uri.parse(streamUrl);
        T.a_2.j(drmBuilder.b == null || drmBuilder.a != null);
        Q.F_2 mediaItemSub = null;

        if (uri != null) {
            Q.C_2 drmConfig = null;
            if (drmBuilder.a != null) {
                drmConfig = new Q.C_2(drmBuilder);
            }

            mediaItemSub = new Q.F_2(
                    uri,
                    null,
                    drmConfig,
                    null,
                    subs,
                    null,
                    emptyImmutableList,
                    null,
                    -9223372036854775807L
            );
        }

        Q.E_2 liveConfig = new Q.E_2(-9223372036854775807L,
                -9223372036854775807L,
                -9223372036854775807L,
                -3.4028235E38f,
                -3.4028235E38f
        );

        Q.K_2 mediaItem = new Q.K_2("", new Q.A_2(clippingBuilder), mediaItemSub, liveConfig, Q.N_2.N, requestMetadata);

        if (player != null) {
            A1.W_2 mediaItems = A1.G_2.n(mediaItem);
            ((X.G_2) player).S(mediaItems);
        }

        // The resume seek is issued after the media item is set and before M() and V(true). This
        // keeps it in the same order as the rest of the start-up sequence.
        if (savedPos > 0L) {
            if (player != null) {
                ((Q.g_2) player).l(5, savedPos);
            }
        }

        if (player != null) {
            ((X.G_2) player).M();
        }

        if (player != null) {
            ((X.G_2) player).V(true);
        }

        startProgressUpdater();

        // Heartbeats start 2 s after the player is set up and then repeat every 10 s on the main
        // looper.
        heartbeatHandler.postDelayed(() -> startHeartbeat(), 2000L);

        if (player != null) {
            X.G_2 listener;
            Q.Y_2 wrapperListener = new Q.Y_2() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // estado 3: pronto para tocar
                    if (playbackState == 3) {
                        // The subtitle setting is re-applied each time state 3 is reported, as
                        // well as once right after the player is built.
                        aplicarLegendas();
                    }
                }

                public void onIsLoadingChanged(boolean isLoading) {
                }

                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                }

                public void onPlaybackParametersChanged(Q.V_2 parameters) {
                }

                public void onPlaybackSuppressionReasonChanged(int reason) {
                }

                public void onPlayerError(Q.U_2 error) {
                }

                public void onPlayerErrorChanged(Q.U_2 error) {
                }

                public void onPositionDiscontinuity(Q.Z_2 oldPos, Q.Z_2 newPos, int reason) {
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

                public void onVideoSizeChanged(Q.t0_2 videoSize) {
                }

                public void onVolumeChanged(float volume) {
                }

                public void onCues(S.c_2 cueGroup) {
                }

                public void onMetadata(P_2 metadata) {
                }

                public void onIsPlayingChanged(boolean isPlaying) {
                }

                public void onMediaItemTransition(Q.K_2 mediaItem, int reason) {
                }

                public void onMediaMetadataChanged(Q.N_2 mediaMetadata) {
                }

                public void onPlaylistMetadataChanged(Q.N_2 playlistMetadata) {
                }

                public void onTimelineChanged(i0_2 timeline, int reason) {
                }

                @Deprecated
                public void onCues(List list) {
                }

                public void onTracksChanged(Q.q0_2 tracks) {
                }

                @Override
                public void onEvents(Q.a0_2 p0, Q.X_2 p1) {

                }

                @Override
                public void onAvailableCommandsChanged(Q.W_2 p0) {

                }

                public void onMaxSeekToPreviousPositionChanged(long p0) {

                }

                public void onSeekBackIncrementChanged(long p0) {

                }

                public void onSeekForwardIncrementChanged(long p0) {

                }

                @Override
                public void onTrackSelectionParametersChanged(Q.o0_2 p0) {

                }

                public void onDeviceInfoChanged(Q.n_2 p0) {

                }

                public void onDeviceVolumeChanged(int p0, boolean p1) {

                }

                @Override
                public void onSkipSilenceEnabledChanged(boolean p0) {

                }

                public void onAudioSessionIdChanged(int p0) {

                }

                public void onAudioAttributesChanged(Q.e p0) {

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
            listener = (X.G_2) player;
            listener.q.a(wrapperListener);
        }
    }

    private void startProgressUpdater() {
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    if (((X.G_2) player).D() > 0) {
                        // This gives the inverse of the seek in onProgressChanged. For example,
                        // y() = 1,800,000 and D() = 7,200,000 give 25. The product is computed in
                        // long before the int cast, so long positions do not overflow.
                        int progress = (int) (
                                (((X.G_2) player).y() * 100) /
                                        ((X.G_2) player).D());
                        seekBar.setProgress(progress);
                        txtCurrentTime.setText(formatTime(((X.G_2) player).y()));
                        txtTotalTime.setText(formatTime(((X.G_2) player).D()));

                        salvarProgressoLeve(((X.G_2) player).y());
                    } else {
                        txtCurrentTime.setText(formatTime(((X.G_2) player).y()));
                    }
                }
                // Re-posts itself every 900 ms until onDestroy clears progressHandler. Each tick
                // also overwrites the saved position, but only when D() > 0.
                progressHandler.postDelayed(this, 900);
            }
        });
    }

    private void salvarProgressoLeve(long posMs) {
        prefs.edit().putLong("movie_pos_" + streamUrl, posMs).apply();
    }

    // =========================
    // HELPERS
    // =========================

    private void togglePlayPause() {
        if (player == null) return;

        // Pausing saves both the position and continue-watching; resuming saves nothing.
        if (((Q.g_2) player).g()) {
            ((Q.g_2) player).i();
            btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
            salvarProgressoForcado();
            salvarContinuarAssistindo();
        } else {
            ((Q.g_2) player).j();
            btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    private void seekBack() {
        try {
            if (player == null) return;
            // Seeks back 10 s, clamped to 0. For example, position 4,000 gives -6,000, which
            // becomes 0.
            long pos = ((X.G_2) player).y() - 10_000;
            if (pos < 0) pos = 0;
            ((Q.g_2) player).l(5, pos);
            salvarProgressoForcado();

            bloquearOcultarBarra(1200L);
        } catch (Exception ignored) {
        }
    }

    private void seekForward() {
        try {
            if (player == null) return;
            X.G_2 adapter = (X.G_2) player;
            long duration = adapter.D();
            long pos = adapter.y() + 10_000;

            // Seeks forward 10 s, capped at 800 ms before D() when D() is positive. For example,
            // D() = 60,000 and position 55,000 give 65,000, which is capped to 59,200. With D() ≤
            // 0 there is no cap.
            if (duration > 0) {
                long safeDuration = duration - 800;
                if (pos > safeDuration) {
                    pos = safeDuration;
                }
            }

            ((Q.g_2) player).l(5, pos);
            salvarProgressoForcado();

            bloquearOcultarBarra(1200L);
        } catch (Exception ignored) {
        }
    }

    private void toggleFavorite() {
        // The icon follows the value returned by the toggle, not a locally kept flag.
        boolean isFav = iptvRepo.toggleFavorite("movie", contentTitle, contentLogo, streamUrl, "");
        btnFavorite.setImageResource(isFav ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
    }

    private void salvarProgressoForcado() {
        if (player == null) return;
        long pos = ((X.G_2) player).y();
        prefs.edit().putLong("movie_pos_" + streamUrl, pos).apply();
    }

    private void salvarContinuarAssistindo() {
        try {
            if (player == null) return;
            long pos = ((X.G_2) player).y();
            // Positions under 15,000 ms are not recorded as continue-watching.
            if (pos < 15_000) return;
            iptvRepo.saveContinueWatching("movie", contentTitle, contentLogo, streamUrl, "", pos);
        } catch (Exception ignored) {
        }
    }

    /**
     * Minutes are not split into hours. For example, 3,725,000 ms gives seconds 3725, then
     * "62:05".
     */
    private String formatTime(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long secs = seconds % 60;
        return String.format("%02d:%02d", minutes, secs);
    }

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
        salvarProgressoForcado();
        salvarContinuarAssistindo();
        // i() is the same call togglePlayPause uses when g() is true.
        if (player != null) ((Q.g_2) player).i();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The repeating runnables are cancelled before the player is released. After that, player
        // is set to null so every null check returns early.
        heartbeatHandler.removeCallbacksAndMessages(null);
        progressHandler.removeCallbacksAndMessages(null);

        if (hideBarRunnable != null) uiHandler.removeCallbacks(hideBarRunnable);

        salvarProgressoForcado();
        salvarContinuarAssistindo();

        if (player != null) ((X.G_2) player).N();
        player = null;

        super.onDestroy();
    }
}
