/*
 * Dialog button listener that captures an EditText, an input value, an activity, a title and a
 * Function0, and on click forwards all of them plus the dialog and the button id to an
 * onInputDialogClick handler. Index 0 sends them to LiveActivity; any other index sends them to
 * PlayerActivityTv, so the activity must be of that type.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import kotlin.jvm.functions.Function0;

public final class InputDialogClickListener implements DialogInterface.OnClickListener {
    public final int caseIndex;
    public final EditText editText;
    public final String inputValue;
    public final Activity activity;
    public final String dialogTitle;
    public final Function0 listenerRef;

    public InputDialogClickListener(EditText editText, String inputValue, Activity activity, String dialogTitle, Function0 listenerRef, int caseIndex) {
        this.caseIndex = caseIndex;
        this.editText = editText;
        this.inputValue = inputValue;
        this.activity = activity;
        this.dialogTitle = dialogTitle;
        this.listenerRef = listenerRef;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.caseIndex) {
            case 0:
                LiveActivity.onInputDialogClick(this.editText, this.inputValue, (LiveActivity) this.activity, this.dialogTitle, this.listenerRef, dialogInterface, which);
                return;
            default:
                PlayerActivityTv.onInputDialogClick(this.editText, this.inputValue, (PlayerActivityTv) this.activity, this.dialogTitle, this.listenerRef, dialogInterface, which);
                return;
        }
    }
}
