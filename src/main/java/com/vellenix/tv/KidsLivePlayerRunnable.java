/*
 * Defers a call that starts playback on a KidsLivePlayerActivity.
 */
package com.vellenix.tv;

public final class KidsLivePlayerRunnable implements Runnable {
    public final int selector;
    public final KidsLivePlayerActivity activity;

    public    KidsLivePlayerRunnable(KidsLivePlayerActivity kidsLivePlayerActivity, int selector) {
      this.selector = selector;
        this.activity = kidsLivePlayerActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both branches call startPlayback with the same activity, so the selector does not change
        // what runs.
        if (this.selector != 0) {
            KidsLivePlayerActivity.startPlayback(this.activity);
        } else {
            KidsLivePlayerActivity.startPlayback(this.activity);
        }
    }
}
