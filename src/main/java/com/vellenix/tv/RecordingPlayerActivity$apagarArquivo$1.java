/*
 * Runs on a background thread started by onConfirmDeleteClicked. It deletes the file and posts the
 * outcome to the activity's main-looper handler, so the toasts and finish() run on the UI thread.
 */
package com.vellenix.tv;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Deletes the recording off the UI thread; on success the player closes.
 */
final class RecordingPlayerActivity$apagarArquivo$1 extends Lambda<Unit> implements Function0<Unit> {
    final RecordingPlayerActivity activity;
    final File file;

    RecordingPlayerActivity$apagarArquivo$1(RecordingPlayerActivity activity, File file) {
        super(0);
        this.activity = activity;
        this.file = file;
    }

    @Override
    public Unit invoke() {
        try {
            // A false result from delete() is the "not possible" case; only an exception from
            // delete, such as a SecurityException, reaches the catch.
            boolean ok = file.delete();
            activity.handler.post(new ActivityRunnable(ok, activity, 2));
        } catch (Exception e) {
            activity.handler.post(new RecordingActionRunnable(0, activity));
        }
        return Unit.INSTANCE;
    }

    public static void onDeleteResult(boolean ok, RecordingPlayerActivity activity) {
        if (ok) {
            RecordingPlayerActivity.showToast(activity, "Gravação apagada");
            // The player is closed because its file is gone.
            activity.finish();
        } else {
            RecordingPlayerActivity.showToast(activity, "Não foi possível apagar");
        }
    }

    public static void reportDeleteError(RecordingPlayerActivity activity) {
        RecordingPlayerActivity.showToast(activity, "Erro ao apagar");
    }
}
