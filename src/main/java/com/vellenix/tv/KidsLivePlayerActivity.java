package com.vellenix.tv;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.os.HandlerCompat;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.ui.PlayerView;

/**
 * Player dedicado para canais live do Kids.
 *
 * ✔ HUD com título automático
 * ✔ OK mostra/oculta o HUD
 */
public final class KidsLivePlayerActivity extends Activity {

  /* Player */
  private PlayerView playerView;
  private ExoPlayer player;

  /* HUD */
  private TextView txtTitle;
  private boolean hudVisible = true;

  /* Intent Data */
  String url = "";
  private String title = "";

  /* Error / Retry */
  int retryCount = 0;
  /**
   * Bound to the main looper, so the retry and HUD-hide callbacks touch the player and views on
   * the UI thread.
   */
  final Handler handler = new Handler(Looper.getMainLooper());

  @Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    );

    setContentView(R.layout.activity_kids_live_player);

    playerView = findViewById(R.id.playerView);
    txtTitle   = findViewById(R.id.txtKidsLiveTitle);

    // Intent
    url   = getIntent().getStringExtra("url");
    title = getIntent().getStringExtra("title");
    // Missing extras become empty strings, so iniciar can call trim() without a null check. An
    // empty url leaves the player idle.
    if (url == null)   url = "";
    if (title == null) title = "";

    txtTitle.setText(title);

    // Fullscreen
    getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    // Sticky immersive mode hides the status and navigation bars again after the user swipes them
    // in.
    getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    );

    // =====================================================
    // LOADCONTROL
    // =====================================================
    LoadControl loadControl = new DefaultLoadControl.Builder()
            .setAllocator(new DefaultAllocator(true, 64 * 1024))
            .setBufferDurationsMs(
                    1500,
                    6000,
                    500,
                    1500
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build();

    // =====================================================
    // RENDERERS FACTORY
    // =====================================================
    DefaultRenderersFactory rf = new DefaultRenderersFactory(this);
    // With decoder fallback on, playback can move to another decoder when the first one fails to
    // initialise.
    rf.setEnableDecoderFallback(true);
    rf.setExtensionRendererMode(
            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
    );

    // =====================================================
    // PLAYER BUILD
    // =====================================================
    player = new ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .setRenderersFactory(rf)
            .build();

    playerView.setPlayer(player);
    playerView.setUseController(false); // usamos HUD próprio

    // ===============================================
    // LISTENER DE ERRO (AUTO-RECOVERY)
    // ===============================================
    player.addListener(new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            // A stream that plays again gets its three retries back.
            if (state == Player.STATE_READY) retryCount = 0;
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Each error below the count schedules a reload of the same url 1500 ms later.
            if (retryCount < 3) {
                retryCount++;
                handler.postDelayed(
                        () -> startPlayback(KidsLivePlayerActivity.this),
                        1500
                );
            }
        }
    });

    iniciar(url);
    mostrarHudTemporario();
}

  /** Plays the intent's url again (the error listener's retry). */
  static void startPlayback(KidsLivePlayerActivity a) {
    a.iniciar(a.url);
  }

  final void iniciar(String u) {

  // Blank or whitespace-only urls are ignored, and nothing is prepared.
  if (u.trim().isEmpty()) return;

  // This replaces any current item, so a retry reloads the stream instead of queueing a second
  // one.
  player.setMediaItem(MediaItem.fromUri(u));
  player.prepare();
  player.setPlayWhenReady(true);
}

  /** Mostra o HUD por alguns segundos */
  private void mostrarHudTemporario() {
    hudVisible = true;
    txtTitle.setVisibility(View.VISIBLE);

    // Clearing the pending hide (posted with txtTitle as its token) restarts the 2500 ms countdown,
    // so repeated presses keep the HUD on screen; a pending retry stays.
    handler.removeCallbacksAndMessages(txtTitle);
    HandlerCompat.postDelayed(handler, () -> {
      hudVisible = false;
      txtTitle.setVisibility(View.GONE);
    }, txtTitle, 2500);
}

  @Override
public boolean dispatchKeyEvent(KeyEvent event) {
    // Only key-down is handled here. Key-up goes through normal dispatch.
    if (event.getAction() != KeyEvent.ACTION_DOWN) {
        return super.dispatchKeyEvent(event);
    }

    switch (event.getKeyCode()) {

        case KeyEvent.KEYCODE_BACK:
            finish();
            return true;

        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:

            if (hudVisible) {
                txtTitle.setVisibility(View.GONE);
                hudVisible = false;
            } else {
                mostrarHudTemporario();
            }
            return true;

        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            mostrarHudTemporario();
            // Arrow keys only bring the HUD back, and they are reported as not consumed.
            return false;
    }

    return super.dispatchKeyEvent(event);
}

  @Override
public void onStop() {
    super.onStop();
    // Pending retries and the HUD timer stop with the stream; onRestart starts them again.
    handler.removeCallbacksAndMessages(null);
    try {
        // Stopping on stop frees the decoders and the stream. Any exception is swallowed so that
        // onStop always completes.
        if (player != null) player.stop();
    } catch (Exception ignored) {}
}

  @Override
public void onRestart() {
    super.onRestart();
    // Back from the background: the stream loads again and the HUD shows the title.
    iniciar(url);
    mostrarHudTemporario();
}

  @Override
public void onDestroy() {
    super.onDestroy();
    if (player != null) player.release();
}

}
