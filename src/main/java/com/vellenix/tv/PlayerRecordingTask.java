package com.vellenix.tv;

import java.io.File;

/**
 * Runnable that reports a recording event for the given file. Index 0 means started and any other
 * value means finished.
 */
public final class PlayerRecordingTask implements Runnable {
    public final int caseIndex;
    public final PlayerActivityTv tvActivity;
    public final File file;

    public PlayerRecordingTask(PlayerActivityTv tvActivity, File file, int caseIndex) {
        this.caseIndex = caseIndex;
        this.tvActivity = tvActivity;
        this.file = file;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0:
                PlayerActivityTv$startRecording$2.onRecordingStarted(this.tvActivity, this.file);
                return;
            default:
                PlayerActivityTv$startRecording$2.onRecordingFinished(this.tvActivity, this.file);
                return;
        }
    }
}
