package com.vellenix.tv;

import java.io.File;

/**
 * Runnable that reports a recording result for the given file. Index 0 means the recording ended
 * and any other value means it failed.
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
                StartRecordingLambda.Companion.onRecordingFinished(this.tvActivity, this.file);
                return;
            default:
                StartRecordingLambda.Companion.onRecordingError(this.tvActivity, this.file);
                return;
        }
    }
}
