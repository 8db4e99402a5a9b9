package com.vellenix.tv;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Deletes the captured file, then posts a toast and a rescan to the UI thread.
 */
final class RecordingsActivity$confirmarApagar$1$1 extends Lambda<Unit> implements Function0<Unit> {
    final File file;
    final RecordingsActivity activity;

    @Override
    public Unit invoke() {
        deleteFile();
        return Unit.INSTANCE;
    }

    public final void deleteFile() {
        try {
            // The result of delete is ignored. The toast and reload run either way, and a file
            // that remains simply reappears in the list.
            file.delete();
        } catch (Exception ignored) {
        }
        activity.handler.post(() -> refreshAfterDeleteImpl(activity));
    }

    public RecordingsActivity$confirmarApagar$1$1(File file, RecordingsActivity activity) {
        super(0);
        this.file = file;
        this.activity = activity;
    }

    static final void refreshAfterDeleteImpl(RecordingsActivity activity) {
        activity.toast("Gravação apagada");
        activity.carregarLista();
    }
}
