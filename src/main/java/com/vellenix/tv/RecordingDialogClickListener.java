/*
 * Dialog listener for RecordingPlayerActivity. Mode 0 sends the press to onMenuOptionSelected and
 * any other mode to onConfirmDeleteClicked. The index i is forwarded unchanged, so the handler
 * receives a button constant or a list position, depending on how the dialog was built.
 */
package com.vellenix.tv;

import android.content.DialogInterface;

public final class RecordingDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;    public final RecordingPlayerActivity activity;
    public RecordingDialogClickListener(int i, RecordingPlayerActivity recordingPlayerActivity) {
        this.mode = i;
        this.activity = recordingPlayerActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                RecordingPlayerActivity.onMenuOptionSelected(this.activity, dialogInterface, i);
                return;
            default:
                RecordingPlayerActivity.onConfirmDeleteClicked(this.activity, dialogInterface, i);
                return;
        }
    }
}
