package com.vellenix.tv;

/**
 * Passes text to one of three PixActivity status updaters, chosen by action.
 */
public final class PixTextRunnable implements Runnable {
    public final int action;
    public final String text;
    public final PixActivity activity;

    public PixTextRunnable(String text, PixActivity activity, int action) {
        this.action = action;
        this.text = text;
        this.activity = activity;
    }

    /**
     * This constructor always sets action 1, the pending-status update.
     */
    public PixTextRunnable(PixActivity activity, String text) {
        this.action = 1;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                String str = this.text;
                PixActivity.mpStatusPendente(str, this.activity);
                return;
            case 1:
                String str2 = this.text;
                PixActivity.jsonStatusPendente(this.activity, str2);
                return;
            // Any action other than 0 or 1 goes to the PayPal updater.
            default:
                String str3 = this.text;
                PixActivity.paypalStatusPendente(str3, this.activity);
                return;
        }
    }
}
