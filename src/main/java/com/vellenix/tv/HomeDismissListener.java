/*
 * Sends a dialog dismissal to HomeActivity. Kind 0 calls onUpdateModalDismissed, and any other
 * kind calls onPremiumModalDismissed, each with the activity and the dismissed dialog.
 */
package com.vellenix.tv;

import android.content.DialogInterface;

public final class HomeDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final HomeActivity activity;

    public HomeDismissListener(HomeActivity homeActivity, int i) {
        this.kind = i;
        this.activity = homeActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                HomeActivity.onUpdateModalDismissed(this.activity, dialogInterface);
                return;
            default:
                HomeActivity.onPremiumModalDismissed(this.activity, dialogInterface);
                return;
        }
    }
}
