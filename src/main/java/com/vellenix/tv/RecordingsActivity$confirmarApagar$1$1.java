package com.vellenix.tv;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Deletes the captured file, then posts a toast and a rescan to the UI thread, or only a failure
 * toast when the file could not be deleted.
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
        boolean apagado = false;
        try {
            // A file that remains (read-only, locked) is reported, and the list stays as it is.
            apagado = file.delete();
        } catch (Exception ignored) {
        }
        if (apagado) {
            activity.handler.post(() -> refreshAfterDeleteImpl(activity));
        } else {
            activity.toast("Não foi possível apagar");
        }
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
