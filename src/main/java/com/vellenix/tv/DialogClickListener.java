/*
 * Dialog click listener that calls one of three static handlers picked by mode. On each click it
 * casts the stored target and activity to that handler's types and passes the dialog and button
 * index along.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

// Encaminha o clique do dialog ao handler estatico escolhido pelo modo,
// passando o objeto capturado e a Activity dona.
public final class DialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;
    public final Activity activity;
    public DialogClickListener(Object target, Activity activity, int mode) { this.mode = mode; this.target = target; this.activity = activity; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Modes 0 and 1 need an EditText target. Any other mode needs a File and a
        // RecordingsActivity, so a mismatched pairing throws ClassCastException at click time.
        switch (mode) {
            case 0: ConfigActivity.abrirDialogDefinirPin$lambda$33((EditText) target, (ConfigActivity) activity, dialog, which); break;
            case 1: RecordingPlayerActivity.onRenameConfirmed((EditText) target, (RecordingPlayerActivity) activity, dialog, which); break;
            default: RecordingsActivity.onDeleteConfirmed((File) target, (RecordingsActivity) activity, dialog, which); break;
        }
    }
}
