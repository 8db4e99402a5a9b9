/*
 * Sends a click on one of the premium dialog's two buttons to a static HomeActivity handler. It
 * passes along the dialog and activity captured at construction, so the handler can dismiss or act
 * on them.
 */
package com.vellenix.tv;

import android.app.Dialog;
import android.view.View;

public final class PremiumModalClickListener implements View.OnClickListener {
    public final int kind;
    public final Dialog dialog;
    public final HomeActivity activity;

    public PremiumModalClickListener(Dialog dialog, HomeActivity homeActivity, int i) {
        this.kind = i;
        this.dialog = dialog;
        this.activity = homeActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Kind 0 means renew, and every other value goes to leave-app.
        switch (this.kind) {
            case 0:
                HomeActivity.onRenewClick(this.dialog, this.activity, view);
                return;
            default:
                HomeActivity.onLeaveAppClick(this.dialog, this.activity, view);
                return;
        }
    }
}
