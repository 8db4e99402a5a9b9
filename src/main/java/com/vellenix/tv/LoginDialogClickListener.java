/*
 * Dialog button listener for LoginActivity's exit dialog. Mode 0 runs the yes handler and any
 * other mode the cancel handler, each receiving the captured activity, the dialog and the pressed
 * button index unchanged.
 */
package com.vellenix.tv;

import android.content.DialogInterface;

public final class LoginDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;    public final LoginActivity mActivity;
    public LoginDialogClickListener(LoginActivity loginActivity, int i) {
        this.mode = i;
        this.mActivity = loginActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                LoginActivity.onExitDialogYesClick(this.mActivity, dialogInterface, i);
                return;
            default:
                LoginActivity.onExitDialogCancelClick(this.mActivity, dialogInterface, i);
                return;
        }
    }
}
