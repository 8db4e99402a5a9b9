/*
 * Runnable that delivers a deferred result to a player activity, with the success flag passed
 * along to each handler. Mode 0 reports a file rename outcome to a RecordingPlayerActivity, mode 1
 * passes a channel list to PlayerActivityTv, and other modes pass it a search string.
 */
package com.vellenix.tv;

import android.app.Activity;

import java.io.File;
import java.util.List;

public final class PlayerTaskRunnable implements Runnable {
    public final int mode;    public final boolean success;
    public final Activity act;
    /**
     * Cast to File, List or String according to mode; a mismatch throws ClassCastException only
     * when run executes.
     */
    public final Object value;
    public PlayerTaskRunnable(PlayerActivityTv playerActivityTv, boolean success, int mode, Object value) {
        this.mode = mode;
        this.act = playerActivityTv;
        this.value = value;
        this.success = success;
    }
    /**
     * Always selects mode 0, so act must be the RecordingPlayerActivity that the rename handler
     * casts to.
     */
    public PlayerTaskRunnable(boolean success, RecordingPlayerActivity recordingPlayerActivity, File file) {
        this.mode = 0;
        this.success = success;
        this.act = recordingPlayerActivity;
        this.value = file;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                RecordingPlayerActivity$renomearArquivo$1.onRenameResult(this.success, (RecordingPlayerActivity) this.act, (File) this.value);
                return;
            case 1:
                PlayerActivityTv.loadChannelsForCategory((PlayerActivityTv) this.act, (List) this.value, this.success);
                return;
            default:
                PlayerActivityTv.applyLiveSearchDeferred((PlayerActivityTv) this.act, (String) this.value, this.success);
                return;
        }
    }
}
