package com.vellenix.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import kotlin.jvm.functions.Function0;

/**
 * Handles the confirm button of a PIN dialog. index 0 requires activity to be a MoviesActivity and
 * any other index a SeriesActivity, otherwise the cast in onClick throws.
 */
public final class DialogConfirmClickListener implements View.OnClickListener {

    public final int index;
    public final EditText input;
    public final String value;
    public final Activity activity;
    public final String title;
    public final AlertDialog dialog;
    public final Function0 callback;

    public DialogConfirmClickListener(EditText inputx, String valuex, Activity activityx, String titlex, AlertDialog dialogx, Function0 callbackx, int indexx) {
        index = indexx;
        input = inputx;
        value = valuex;
        activity = activityx;
        title = titlex;
        dialog = dialogx;
        callback = callbackx;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
            case 0:
                AlertDialog dialogx = dialog;
                MoviesActivity.onPinEntered(input, value, (MoviesActivity) activity, title, dialogx, callback, view);
                return;
            default:
                AlertDialog dialogy = dialog;
                SeriesActivity.onPinConfirm(input, value, (SeriesActivity) activity, title, dialogy, callback, view);
                return;
        }
    }
}
