/*
 * Runnable that hides the loading state through TmdbDetailsBackdropTask.hideLoading for kind 0,
 * and sets the initial focus on the series details screen for any other kind.
 */
package com.vellenix.tv;

public final class SeriesDetailsActionRunnable implements Runnable {
    public final int kind;
    public final SeriesDetailsActivity activity;

    public SeriesDetailsActionRunnable(SeriesDetailsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TmdbDetailsBackdropTask.hideLoading(activity);
                return;
            default:
                SeriesDetailsActivity.runInitialFocus(activity);
                return;
        }
    }
}
