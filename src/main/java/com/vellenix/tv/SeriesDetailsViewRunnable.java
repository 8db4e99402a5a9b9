/*
 * Smooth-scrolls the series details screen toward the given view. Kind 0 scrolls the seasons and
 * any other kind scrolls the episodes; the view and the activity are fixed at construction.
 */
package com.vellenix.tv;

import android.view.View;

public final class SeriesDetailsViewRunnable implements Runnable {
    public final int kind;
    public final View view;
    public final SeriesDetailsActivity activity;

    public SeriesDetailsViewRunnable(SeriesDetailsActivity activity, int kind, View view) {
        this.kind = kind;
        this.view = view;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SeriesDetailsActivity.runSmoothScrollSeason(view, activity);
                return;
            default:
                SeriesDetailsActivity.runSmoothScrollEpisodes(view, activity);
                return;
        }
    }
}
