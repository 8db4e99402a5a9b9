/*
 * Full-screen screen that lists the recordings found in the app's Movies/Recordings folder, newest
 * first, and lets the user open or delete them by remote or touch. `onCreate` builds the views and
 * then starts a background scan (`carregarLista`), which posts the result back to the UI thread.
 * The scan runs again on MENU, on return to the screen and after a delete. Opening starts
 * `RecordingPlayerActivity` with the file path. Deleting goes through `confirmarApagar`, which
 * asks first and then removes the file on a worker thread. `items`, `selectedIndex`, `adapter` and
 * `listView` are shared with the adapter and the worker classes, and are changed only from code
 * posted to `handler`.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Ref;

public final class RecordingsActivity extends Activity {

    /**
     * Main-looper handler: worker threads post list updates and toasts through it.
     */
    final Handler handler =
            new Handler(Looper.getMainLooper());

    private FrameLayout root;

    private TextView titleTxt;
    private TextView hintTxt;
    TextView emptyTxt;

    ListView listView;

    /**
     * The list's 2 s touch hold. The rows take their own taps, so they hand it their touches too.
     */
    View.OnTouchListener holdListener;

    BaseAdapter adapter;

    /**
     * Replaced as a whole by the scan result; the adapter and the click and delete handlers index
     * into it by position.
     */
    ArrayList<File> items =
            new ArrayList<File>();

    /**
     * Position of the highlighted row. It is reset to 0 on each load and set by selection, click
     * and OK.
     */
    int selectedIndex = 0;

    @Override
    public void onCreate(
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(
                WindowManager.LayoutParams
                        .FLAG_KEEP_SCREEN_ON
        );

        // Immersive sticky mode hides the status and navigation bars; a swipe shows them for a
        // moment only.
        getWindow().getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                );

        // `buildUi` must run before `setContentView`, because it creates `root`. It must also run
        // before `carregarLista`, because the posted `applyList` uses the adapter, `listView` and
        // `emptyTxt`.
        buildUi();

        setContentView(root);

        carregarLista();
    }

    /**
     * Back from the recording player, which may have renamed or deleted the file: the folder is
     * scanned again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        carregarLista();
    }

    private void buildUi() {

        root = new FrameLayout(this);
        root.setBackgroundColor(
                Color.BLACK
        );

        LinearLayout panel =
                new LinearLayout(this);

        panel.setOrientation(
                LinearLayout.VERTICAL
        );

        panel.setPadding(
                dp(18),
                dp(18),
                dp(18),
                dp(18)
        );

        GradientDrawable bg =
                new GradientDrawable();

        bg.setCornerRadius(
                dp(18)
        );

        bg.setColor(
                Color.parseColor(
                        "#121212"
                )
        );

        bg.setStroke(
                dp(2),
                Color.parseColor(
                        "#33FFFFFF"
                )
        );

        panel.setBackground(
                bg
        );

        titleTxt = new TextView(this);
        titleTxt.setText("Gravações");
        titleTxt.setTextColor(Color.WHITE);
        titleTxt.setTextSize(20f);
        titleTxt.setPadding(
                0,
                0,
                0,
                dp(6)
        );

        hintTxt = new TextView(this);
        hintTxt.setText(
                "OK abrir • Segurar 2s apagar • MENU atualizar • BACK voltar"
        );
        hintTxt.setTextColor(
                Color.parseColor(
                        "#BFFFFFFF"
                )
        );
        hintTxt.setTextSize(12f);
        hintTxt.setPadding(
                0,
                0,
                0,
                dp(10)
        );

        emptyTxt = new TextView(this);
        emptyTxt.setText(
                "Nenhuma gravação encontrada"
        );
        emptyTxt.setTextColor(
                Color.parseColor(
                        "#D0FFFFFF"
                )
        );
        emptyTxt.setTextSize(14f);
        emptyTxt.setGravity(
                Gravity.CENTER
        );
        emptyTxt.setVisibility(View.GONE);
        emptyTxt.setPadding(
                0,
                dp(20),
                0,
                dp(20)
        );

        listView = new ListView(this);
        listView.setDivider(null);
        listView.setVerticalScrollBarEnabled(
                false
        );
        listView.setChoiceMode(
                ListView.CHOICE_MODE_SINGLE
        );

        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);
        // With focus going to descendants first, and items allowed to take focus, the focusable
        // rows take D-pad focus. This is why rows forward keys to `onListKey`.
        listView.setDescendantFocusability(
                ViewGroup.FOCUS_AFTER_DESCENDANTS
        );
        listView.setItemsCanFocus(true);

        adapter = new RecordingsActivity$buildUi$1(this);

        listView.setAdapter(adapter);

        listView.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent,
                            View view,
                            int pos,
                            long id
                    ) {

                        selectedIndex =
                                pos;

                        try {

                            // Redrawing lets the rows repaint, so the highlight moves with the
                            // selection.
                            adapter.notifyDataSetChanged();

                        } catch (
                                Exception ignored
                        ) {}
                    }

                    @Override
                    public void onNothingSelected(
                            AdapterView<?> parent
                    ) {}
                }
        );

        listView.setOnItemClickListener(
                (parent, v, pos, id) -> onRecordingClick(
                        this,
                        parent,
                        v,
                        pos,
                        id
                )
        );

        // Touch long press: holding a row for 2 s asks to delete that recording.
        final Ref.LongRef longPressAt =
                new Ref.LongRef();

        final Ref.IntRef longPressPos =
                new Ref.IntRef();

        // -1 means no row is armed; `onLongPressConfirm` ignores negative positions.
        longPressPos.element =
                -1;

        // A separate handler, so that `removeCallbacksAndMessages(null)` clears only the hold
        // timer and not the toasts or list updates queued on `handler`.
        final Handler longHandler =
                new Handler(
                        Looper.getMainLooper()
                );

        final Ref.ObjectRef longRunnable =
                new Ref.ObjectRef();

        // Built from the same refs and timer handler that `onListTouch` takes.
        holdListener =
                new RecordingsTouchListener(
                        longPressPos,
                        this,
                        longPressAt,
                        longRunnable,
                        longHandler
                );

        listView.setOnTouchListener(
                holdListener
        );

        // Heard only while the list itself holds focus; rows pass their keys here through
        // `onRowKey`.
        listView.setOnKeyListener(
                (v, keyCode, event) -> onListKey(
                        this,
                        v,
                        keyCode,
                        event
                )
        );

        panel.addView(titleTxt);
        panel.addView(hintTxt);
        panel.addView(emptyTxt);

        // Zero height with weight 1 gives the list all the panel height left under the three text
        // views.
        panel.addView(
                listView,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                )
        );

        FrameLayout.LayoutParams panelLp =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );

        panelLp.setMargins(
                dp(26),
                dp(26),
                dp(26),
                dp(26)
        );

        root.addView(
                panel,
                panelLp
        );
    }

    /**
     * `pos` is an adapter position. `items.get` would throw if the list had shrunk below it.
     */
    static void onRecordingClick(
            RecordingsActivity activity,
            AdapterView<?> parent,
            View v,
            int pos,
            long id
    ) {

        activity.selectedIndex =
                pos;

        File f =
                activity.items.get(pos);

        activity.abrirArquivo(
                f
        );
    }

    /**
     * On a press, clears any pending timer, records the row under the finger and the time, and
     * schedules the delete prompt for 2000 ms later. It returns false, so the list still scrolls
     * and handles taps.
     */
    static boolean onListTouch(
            Ref.IntRef longPressPos,
            RecordingsActivity activity,
            Ref.LongRef longPressAt,
            Ref.ObjectRef longRunnable,
            Handler longHandler,
            View v,
            MotionEvent event
    ) {

        if (
                event.getAction()
                        == MotionEvent
                        .ACTION_DOWN
        ) {

            try {

                // Clearing first keeps a timer from an earlier press from firing for another row.
                longHandler.removeCallbacksAndMessages(
                        null
                );

            } catch (
                    Exception ignored
            ) {}

            longRunnable.element =
                    null;

            longPressAt.element =
                    0;

            longPressPos.element =
                    -1;

            // `pointToPosition` gives -1 when the finger is not over a row, and the prompt then
            // does nothing.
            longPressPos.element =
                    activity.listView.pointToPosition(
                            (int) event.getX(),
                            (int) event.getY()
                    );

            longPressAt.element =
                    SystemClock
                            .elapsedRealtime();

            longRunnable.element =
                    (Runnable) () -> {

                        onLongPressConfirm(
                                longPressPos,
                                activity
                        );
                    };

            longHandler.postDelayed(
                    (Runnable) longRunnable.element,
                    2000
            );
        }

        if (
                event.getAction()
                        == MotionEvent
                        .ACTION_UP
                        ||
                        event.getAction()
                                == MotionEvent
                                .ACTION_CANCEL
        ) {

            long held =
                    SystemClock
                            .elapsedRealtime()
                            - longPressAt.element;

            // Only a release before 1800 ms cancels. A release between 1800 and 2000
            // ms leaves the prompt armed. For example, after a 1900 ms hold the dialog
            // still appears about 100 ms after lifting. A cancel (the list takes the
            // touch to scroll it) always drops the prompt.
            if (held < 1800 || event.getAction() == MotionEvent.ACTION_CANCEL) {

                try {

                    longHandler.removeCallbacksAndMessages(
                            null
                    );

                } catch (
                        Exception ignored
                ) {}

                longRunnable.element =
                        null;

                longPressAt.element =
                        0;

                longPressPos.element =
                        -1;
            }
        }

        return false;
    }

    /**
     * Runs on the main looper when the 2 s timer fires. A negative position is dropped, and
     * `confirmarApagar` checks the range again.
     */
    static void onLongPressConfirm(
            Ref.IntRef longPressPos,
            RecordingsActivity activity
    ) {

        int pos =
                longPressPos.element;

        if (pos >= 0) {

            activity.confirmarApagar(
                    pos
            );
        }
    }

    static boolean onListKey(
            RecordingsActivity activity,
            View v,
            int keyCode,
            KeyEvent event
    ) {

        // Only key presses act. Releases return false, so each key acts once per press.
        if (
                event.getAction()
                        != KeyEvent
                        .ACTION_DOWN
        ) {

            return false;
        }

        if (
                keyCode
                        == KeyEvent
                        .KEYCODE_MENU
        ) {

            activity.carregarLista();

            return true;
        }

        // Deletes the selected item, not the focused row. With no selection,
        // `getSelectedItemPosition` is -1 and nothing is asked, but the key is still consumed.
        if (
                keyCode
                        == KeyEvent
                        .KEYCODE_DEL
        ) {

            int pos =
                    activity.listView
                            .getSelectedItemPosition();

            if (pos >= 0) {

                activity.confirmarApagar(
                        pos
                );
            }

            return true;
        }

        if (
                keyCode
                        == KeyEvent
                        .KEYCODE_BACK
        ) {

            activity.finish();

            return true;
        }

        // Other keys, such as the D-pad arrows, return false and keep their default handling.
        return false;
    }

    final void carregarLista() {

        // Kotlin `thread` with start on, not a daemon, no class loader, no name, and priority -1,
        // which leaves the default. Each call starts a new scan, and the last one to post its
        // result sets the list.
        ThreadsKt.thread(true,false,null,null,-1,new RecordingsActivity$carregarLista$1(this));
    }

    final void abrirArquivo(
            File f
    ) {

        try {

            Intent i =
                    new Intent(
                            this,
                            RecordingPlayerActivity.class
                    );

            // The player reads the path from the "file_path" extra; a failure to start it becomes
            // a toast.
            i.putExtra(
                    "file_path",
                    f.getAbsolutePath()
            );

            startActivity(i);

        } catch (
                Exception e
        ) {

            toast(
                    "Não foi possível abrir"
            );
        }
    }

    private void confirmarApagar(
            int pos
    ) {

        // `getOrNull` returns null for an out-of-range position. For example, position 5 with 3
        // items gives no dialog.
        File f =
                CollectionsKt.getOrNull(
                        items,
                        pos
                );

        if (f == null) {

            return;
        }

        // The file is captured now, so a reload while the dialog is open does not change which
        // file is deleted. The null cancel listener only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(
                        "Apagar gravação?"
                )

                .setMessage(
                        f.getName()
                )

                .setPositiveButton(
                        "Apagar",
                        (dialog, which) -> onDeleteConfirmed(
                                f,
                                RecordingsActivity.this,
                                dialog,
                                which
                        )
                )

                .setNegativeButton(
                        "Cancelar",
                        null
                )

                .show();
    }

    static void onDeleteConfirmed(
            File f,
            RecordingsActivity activity,
            DialogInterface dialog,
            int which
    ) {

        // The delete runs off the main thread, and the worker posts the toast and the reload back
        // through `handler`.
        ThreadsKt.thread(
                true,
                false,
                null,
                null,
                -1,
                new RecordingsActivity$confirmarApagar$1$1(
                        f,
                        activity
                )
        );
    }

    final String humanSize(
            long bytes
    ) {

        // Zero or negative sizes read "0 B".
        if (bytes <= 0) {

            return "0 B";
        }

        double b =
                bytes;

        // Steps are powers of 1024, and `Locale.US` gives a decimal point. For example, 1,572,864
        // bytes is 1.5 × 1024², so it reads "1.50 MB", and 1023 bytes reads "1023 B".
        if (
                b
                        >= 1024.0
                        * 1024.0
                        * 1024.0
        ) {

            return String.format(
                    Locale.US,
                    "%.2f GB",
                    b
                            / (
                            1024.0
                                    * 1024.0
                                    * 1024.0
                    )
            );
        }

        if (
                b
                        >= 1024.0
                        * 1024.0
        ) {

            return String.format(
                    Locale.US,
                    "%.2f MB",
                    b
                            / (
                            1024.0
                                    * 1024.0
                    )
            );
        }

        if (
                b
                        >= 1024.0
        ) {

            return String.format(
                    Locale.US,
                    "%.2f KB",
                    b / 1024.0
            );
        }

        return bytes
                + " B";
    }

    final File recordingsDir() {

        // App-specific external storage under the Movies directory. The folder is created when
        // missing, and if that fails the scan finds nothing to list.
        File base =
                new File(
                        getExternalFilesDir(
                                android.os.Environment
                                        .DIRECTORY_MOVIES
                        ),
                        "Recordings"
                );

        if (
                !base.exists()
        ) {

            base.mkdirs();
        }

        return base;
    }

    final int dp(
            int v
    ) {

        float d =
                getResources()
                        .getDisplayMetrics()
                        .density;

        // The cast truncates. For example, at density 1.5, dp(18) gives 27 and dp(1) gives 1.
        return (int) (
                v * d
        );
    }

    final void toast(
            String msg
    ) {

        // Posting through `handler` lets worker threads call this, as the delete worker does on
        // failure.
        handler.post(
                () -> showToast(
                        RecordingsActivity.this,
                        msg
                )
        );
    }

    static void showToast(
            RecordingsActivity activity,
            String msg
    ) {

        try {

            Toast toast =
                    Toast.makeText(
                            activity,
                            msg,
                            Toast.LENGTH_SHORT
                    );

            // Shown centred, 120 dp above the bottom edge, so it clears the lower part of the
            // list.
            toast.setGravity(
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                    0,
                    activity.dp(120)
            );

            toast.show();

        } catch (
                Exception ignored
        ) {}
    }
}
