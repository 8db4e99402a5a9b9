/*
 * Runs one of two HomeActivity callbacks with the stored activity and text: kind 0 runs
 * showGreeting, and any other kind runs showExpiry.
 */
package com.vellenix.tv;

public final class HomeActionRunnable implements Runnable {
    public final int kind;
    public final HomeActivity activity;
    public final String text;

    public HomeActionRunnable(HomeActivity homeActivity, String str, int i) {
        this.kind = i;
        this.activity = homeActivity;
        this.text = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                HomeActivity.showGreeting(this.activity, this.text);
                return;
            default:
                HomeActivity.showExpiry(this.activity, this.text);
                return;
        }
    }
}
