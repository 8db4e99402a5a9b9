/*
 * Runnable that reports a failed file action on a RecordingPlayerActivity. Mode 0 reports the
 * delete error, mode 1 the rename error, and any other mode the play error; each handler takes
 * only the activity.
 */
package com.vellenix.tv;

public final class RecordingActionRunnable implements Runnable {
    public final int mode;    public final RecordingPlayerActivity act;
    /**
     * The mode comes first here and the activity second, the reverse of most sibling runnables.
     */
    public RecordingActionRunnable(int i, RecordingPlayerActivity recordingPlayerActivity) {
        this.mode = i;
        this.act = recordingPlayerActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                RecordingPlayerActivity$apagarArquivo$1.reportDeleteError(this.act);
                return;
            case 1:
                RecordingPlayerActivity$renomearArquivo$1.reportRenameError(this.act);
                return;
            default:
                RecordingPlayerActivity$tocarArquivo$1.reportPlayError(this.act);
                return;
        }
    }
}
