/*
 * Defers one of four SeriesPlayerActivity steps: hiding the overlay, starting playback, refreshing
 * progress or resuming a position. The selector chooses which one.
 */
package com.vellenix.tv;

public final class SeriesPlayerRunnable implements Runnable {
    public final int selector;
    public final SeriesPlayerActivity activity;

    public    SeriesPlayerRunnable(int selector, SeriesPlayerActivity seriesPlayerActivity) {
      this.selector = selector;
        this.activity = seriesPlayerActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.selector) {
            case 0:
                SeriesPlayerActivity.hideOverlay(this.activity);
                return;
            case 1:
                SeriesPlayerActivity.startPlayback(this.activity);
                return;
            case 2:
                SeriesPlayerActivity.refreshProgress(this.activity);
                return;
            // Selectors 3 and above, and negatives, call resumePosition.
            default:
                SeriesPlayerActivity.resumePosition(this.activity);
                return;
        }
    }
}
