/*
 * Drives an ExoPlayer from remote keys instead of the built-in controller. onPlayerKey maps D-pad
 * and media keys to play/pause and 10 s seeks, and each of those keys calls mostrarUi to show the
 * title bar again. Opening, renaming and deleting the file run on separate background threads
 * through the $tocarArquivo$1, $renomearArquivo$1 and $apagarArquivo$1 lambdas, which post their
 * results back through handler. The field file is the shared current path for all of them.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.File;

import kotlin.concurrent.ThreadsKt;

/**
 * Plays one recording from RecordingsActivity (extra "file_path"). OK pauses or resumes, left and
 * right seek 10 s, MENU offers rename and delete. The title bar hides itself after a few seconds.
 */
public final class RecordingPlayerActivity extends Activity {

    /**
     * Main-looper handler; the background lambdas post their results here, and mostrarUi queues
     * delayed hides on it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    PlayerView playerView;
    View uiBar;
    TextView txtTitle;

    /**
     * Null if onCreate finished early and after onDestroy; the key handler and the media callback
     * check for null.
     */
    ExoPlayer player;
    /**
     * Replaced by onRenameResult, so later dialogs show and act on the new name.
     */
    File file;

    /**
     * Each time the bar is shown this grows, so only the newest hide request takes effect.
     */
    int uiToken = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_recording_player);

        playerView = findViewById(R.id.playerView);
        uiBar = findViewById(R.id.recUiBar);
        txtTitle = findViewById(R.id.txtRecTitle);

        String path = getIntent().getStringExtra("file_path");
        // With no path, finish() returns before player is built, so onDestroy sees a null player.
        if (path == null || path.isEmpty()) {
            finish();
            return;
        }
        file = new File(path);
        txtTitle.setText(file.getName());

        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        // With no built-in controls, onPlayerKey handles all remote input, so playerView must keep
        // focus.
        playerView.setUseController(false);
        playerView.setFocusable(true);
        playerView.setFocusableInTouchMode(true);
        playerView.setOnKeyListener(new KeyEventListener(2, this));
        // Key events reach the listener only while playerView has focus.
        playerView.requestFocus();

        mostrarUi();
        tocarArquivo();
    }

    @Override
    public void onDestroy() {
        try {
            // A failure in release is swallowed so super.onDestroy still runs.
            if (player != null) player.release();
        } catch (Exception ignored) {
        }
        // Setting player to null makes late onMediaPrepared calls and key presses no-ops.
        player = null;
        super.onDestroy();
    }

    final void tocarArquivo() {
        // Starts a non-daemon thread right away with the default class loader and name; priority
        // -1 leaves the default priority.
        ThreadsKt.thread(true, false, null, null, -1, new RecordingPlayerActivity$tocarArquivo$1(this, file));
    }

    final void mostrarUi() {
        // Raising the token cancels any hide already queued. For example, shown at t=0 (token 1)
        // and again at t=3 s (token 2), the hide at t=4 s carries 1 and is ignored, and the hide
        // at t=7 s hides the bar.
        uiToken++;
        uiBar.setVisibility(View.VISIBLE);
        handler.postDelayed(new ActivityActionRunnable(uiToken, this), 4000L);
    }

    final void abrirMenu() {
        // Item order matters: index 0 is rename and index 1 is delete, as onMenuOptionSelected
        // expects.
        new AlertDialog.Builder(this)
                .setTitle(file.getName())
                .setItems(new String[]{"Renomear", "Apagar"}, new RecordingDialogClickListener(0, this))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    final void pedirNovoNome() {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Pre-fills the name without its extension, which the rename lambda adds back. A name with
        // no dot, or only a leading dot, is shown whole.
        input.setText(dot > 0 ? name.substring(0, dot) : name);
        new AlertDialog.Builder(this)
                .setTitle("Renomear gravação")
                .setView(input)
                .setPositiveButton("Salvar", new DialogClickListener(input, this, 1))
                .setNegativeButton("Cancelar", null)
                .show();
        // Runs once this method returns, while the dialog is already showing.
        handler.post(new EditTextRunnable(input, 2));
    }

    final void confirmarApagar() {
        new AlertDialog.Builder(this)
                .setTitle("Apagar gravação?")
                .setMessage(file.getName())
                .setPositiveButton("Apagar", new RecordingDialogClickListener(1, this))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    public static boolean onPlayerKey(RecordingPlayerActivity activity, View view, int keyCode, KeyEvent event) {
        // Only key-down is handled. Holding a key sends repeated down events, so each repeat seeks
        // or toggles again.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        ExoPlayer p = activity.player;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (p != null) p.setPlayWhenReady(!p.getPlayWhenReady());
                activity.mostrarUi();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // Clamped at 0: at 4 s, pressing left seeks to 0 rather than to -6 s.
                if (p != null) p.seekTo(Math.max(0L, p.getCurrentPosition() - 10_000L));
                activity.mostrarUi();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (p != null) p.seekTo(p.getCurrentPosition() + 10_000L);
                activity.mostrarUi();
                return true;
            case KeyEvent.KEYCODE_MENU:
                // Unlike the playback keys, MENU does not show the title bar again.
                activity.abrirMenu();
                return true;
            default:
                // Unhandled keys such as BACK return false, so the system still handles them.
                return false;
        }
    }

    public static void onMenuOptionSelected(RecordingPlayerActivity activity, DialogInterface dialog, int which) {
        // which is the index of the tapped item in abrirMenu's list; other values do nothing.
        if (which == 0) {
            activity.pedirNovoNome();
        } else if (which == 1) {
            activity.confirmarApagar();
        }
    }

    public static void onConfirmDeleteClicked(RecordingPlayerActivity activity, DialogInterface dialog, int which) {
        try {
            // Stops playback before the delete thread removes the file.
            if (activity.player != null) activity.player.stop();
        } catch (Exception ignored) {
        }
        ThreadsKt.thread(true, false, null, null, -1, new RecordingPlayerActivity$apagarArquivo$1(activity, activity.file));
    }

    public static void onRenameConfirmed(EditText input, RecordingPlayerActivity activity, DialogInterface dialog, int which) {
        // The name is trimmed, so a name of only spaces counts as empty.
        String nome = input.getText().toString().trim();
        if (nome.isEmpty()) {
            showToast(activity, "Nome inválido");
            return;
        }
        ThreadsKt.thread(true, false, null, null, -1, new RecordingPlayerActivity$renomearArquivo$1(activity, activity.file, nome));
    }

    public static void requestEditFocus(EditText input) {
        input.requestFocus();
        // Puts the cursor at the end of the pre-filled name.
        input.setSelection(input.getText().length());
        try {
            InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard without forcing it; any failure is ignored.
            if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ignored) {
        }
    }

    public static void showToast(RecordingPlayerActivity activity, String msg) {
        try {
            // Any exception from Toast is swallowed, so the callers on the result paths carry on.
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    public static void hideUiIfCurrent(int token, RecordingPlayerActivity activity) {
        // A token that no longer matches means the bar was shown again after this hide was queued.
        if (token != activity.uiToken) return;
        activity.uiBar.setVisibility(View.GONE);
    }
}
