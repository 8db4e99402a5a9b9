/*
 * Defers one of three PixActivity status-pending handlers, each called with the stored text and
 * the activity. The action code picks the handler, and any code other than 0 or 1 reaches the last
 * one.
 */
package com.vellenix.tv;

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
     * The two-argument form always selects action 1, the JSON status handler.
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
                PixActivity.mpStatusPendente(this.text, this.activity);
                return;
            case 1:
                PixActivity.jsonStatusPendente(this.activity, this.text);
                return;
            default:
                PixActivity.paypalStatusPendente(this.text, this.activity);
                return;
        }
    }
}
