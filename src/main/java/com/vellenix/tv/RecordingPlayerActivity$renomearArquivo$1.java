/*
 * Started on a background thread by onRenameConfirmed. It builds the new path in the same folder,
 * renames the file and posts the outcome to the main-looper handler. On success, onRenameResult
 * replaces activity.file and the title, so later menu actions and dialogs use the new path.
 */
package com.vellenix.tv;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Renames the recording off the UI thread, keeping its extension; an existing file of the new name
 * is never overwritten.
 */
final class RecordingPlayerActivity$renomearArquivo$1 extends Lambda<Unit> implements Function0<Unit> {
    final RecordingPlayerActivity activity;
    final File file;
    final String nome;

    RecordingPlayerActivity$renomearArquivo$1(RecordingPlayerActivity activity, File file, String nome) {
        super(0);
        this.activity = activity;
        this.file = file;
        this.nome = nome;
    }

    @Override
    public Unit invoke() {
        try {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            // With dot > 0, a name that is only a leading-dot extension is kept whole. For
            // example, "jogo.ts" renamed to "final" becomes "final.ts", while ".ts" renamed to
            // "final" becomes "final".
            String ext = dot > 0 ? name.substring(dot) : "";
            File dest = new File(file.getParentFile(), nome + ext);
            // Short-circuit: when dest already exists, ok is false and renameTo is never tried.
            boolean ok = !dest.exists() && file.renameTo(dest);
            activity.handler.post(new PlayerTaskRunnable(ok, activity, dest));
        } catch (Exception e) {
            activity.handler.post(new RecordingActionRunnable(1, activity));
        }
        return Unit.INSTANCE;
    }

    public static void onRenameResult(boolean ok, RecordingPlayerActivity activity, File newFile) {
        if (ok) {
            // activity.file must follow the rename, because the delete, rename and menu title all
            // read it.
            activity.file = newFile;
            activity.txtTitle.setText(newFile.getName());
            RecordingPlayerActivity.showToast(activity, "Gravação renomeada");
        } else {
            RecordingPlayerActivity.showToast(activity, "Não foi possível renomear");
        }
    }

    public static void reportRenameError(RecordingPlayerActivity activity) {
        RecordingPlayerActivity.showToast(activity, "Erro ao renomear");
    }
}
