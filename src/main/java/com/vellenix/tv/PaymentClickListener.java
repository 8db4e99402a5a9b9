/*
 * Click listener that forwards the clicked view and its PaymentActivity to one of two static
 * handlers: onCreate$lambda$6 for kind 0 and onCreate$lambda$7 for any other kind.
 */
package com.vellenix.tv;

import android.view.View;

public final class PaymentClickListener implements View.OnClickListener {
    public final int kind;
    public final PaymentActivity activity;

    public PaymentClickListener(PaymentActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                PaymentActivity.onCreate$lambda$6(activity, view);
                return;
            default:
                PaymentActivity.onCreate$lambda$7(activity, view);
                return;
        }
    }
}
