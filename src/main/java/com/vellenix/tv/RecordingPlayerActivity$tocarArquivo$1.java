/*
 * Started on a background thread from RecordingPlayerActivity.tocarArquivo. The file check runs
 * there, and the player calls are posted to the main-looper handler, because the ExoPlayer was
 * built on the main thread and must be driven from it.
 */
package com.vellenix.tv;

import android.net.Uri;

import androidx.media3.common.MediaItem;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Checks the recording file off the UI thread, then hands its MediaItem to the player, or reports
 * that it cannot be played.
 */
final class RecordingPlayerActivity$tocarArquivo$1 extends Lambda<Unit> implements Function0<Unit> {
    final RecordingPlayerActivity activity;
    final File file;

    RecordingPlayerActivity$tocarArquivo$1(RecordingPlayerActivity activity, File file) {
        super(0);
        this.activity = activity;
        this.file = file;
    }

    @Override
    public Unit invoke() {
        try {
            // A null file, a missing path and a directory all take the same error path as an
            // exception.
            if (file == null || !file.isFile()) {
                activity.handler.post(new RecordingActionRunnable(2, activity));
            } else {
                MediaItem item = MediaItem.fromUri(Uri.fromFile(file));
                activity.handler.post(new MultiTaskRunnable(activity, 6, item));
            }
        } catch (Exception e) {
            activity.handler.post(new RecordingActionRunnable(2, activity));
        }
        return Unit.INSTANCE;
    }

    public static void onMediaPrepared(RecordingPlayerActivity activity, MediaItem item) {
        // player is null after onDestroy, so a result that arrives late is dropped.
        if (activity.player == null) return;
        activity.player.setMediaItem(item);
        activity.player.prepare();
        activity.player.setPlayWhenReady(true);
    }

    public static void reportPlayError(RecordingPlayerActivity activity) {
        RecordingPlayerActivity.showToast(activity, "Não foi possível abrir");
        // Closes the player screen because there is nothing else it can show.
        activity.finish();
    }
}
