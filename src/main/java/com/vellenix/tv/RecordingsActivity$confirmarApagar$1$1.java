package com.vellenix.tv;

import java.io.File;

/**
 * Deletes the captured file, then posts a toast and a rescan to the UI thread.
 */
final class RecordingsActivity$confirmarApagar$1$1 extends Q1.c_2 implements P1.a_2 {
    final File file;
    final RecordingsActivity activity;

    @Override
    public Object invoke() {
        deleteFile();
        return D1.f_2.c;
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

    private static final void refreshAfterDeleteImpl(RecordingsActivity activity) {
        activity.toast("Gravação apagada");
        activity.carregarLista();
    }
}
