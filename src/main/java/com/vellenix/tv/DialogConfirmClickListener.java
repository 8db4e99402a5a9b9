/*
 * Forwards a dialog confirm click to a PIN handler chosen by index, passing along the input field,
 * dialog, callback and two strings captured at construction. Index 0 goes to
 * MoviesActivity.onPinEntered and every other value to SeriesActivity.onPinConfirm. The activity
 * is cast to that handler's class, so it must be a MoviesActivity for index 0 and a SeriesActivity
 * otherwise, or the click throws ClassCastException.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import kotlin.jvm.functions.Function0;

public final class DialogConfirmClickListener implements View.OnClickListener {

    public final int index;
    public final EditText input;
    public final String value;
    public final Activity activity;
    public final String title;
    public final AlertDialog dialog;
    public final Function0 callback;

    public DialogConfirmClickListener(EditText input, String value, Activity activity, String title, AlertDialog dialog, Function0 callback, int index) {
        this.index = index;
        this.input = input;
        this.value = value;
        this.activity = activity;
        this.title = title;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
            case 0:
                MoviesActivity.onPinEntered(input, value, (MoviesActivity) activity, title, dialog, callback, view);
                return;
            default:
                SeriesActivity.onPinConfirm(input, value, (SeriesActivity) activity, title, dialog, callback, view);
                return;
        }
    }
}
