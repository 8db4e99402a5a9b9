/*
 * Dialog button listener that passes the dialog and the pressed button index to one of three
 * static handlers chosen by the constructor's mode. The captured activity is cast to whatever type
 * the chosen handler expects.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.content.DialogInterface;

public final class ConfigDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * The activity is only cast when a button is pressed. Modes 0 and 1 need a HomeActivity and
     * any other mode a ConfigActivity, or the click throws ClassCastException.
     */
    public final int mode;    public final Activity activity;
    public ConfigDialogClickListener(Activity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                HomeActivity.onLogoutConfirmed((HomeActivity) this.activity, dialogInterface, i);
                return;
            case 1:
                HomeActivity.finishFromBack((HomeActivity) this.activity, dialogInterface, i);
                return;
            default:
                ConfigActivity.abrirModalTema$lambda$17((ConfigActivity) this.activity, dialogInterface, i);
                return;
        }
    }
}
