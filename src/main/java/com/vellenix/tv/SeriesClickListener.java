/*
 * Maps a click to one of seven SeriesActivity actions chosen by the kind given at construction: 0
 * openHomeAndFinish, 1 startUpdate, 2 openHome, 3 openConfig, 4 openSeries, 5 openMovies, and any
 * other value openLive. Each action receives the activity and the clicked view.
 */
package com.vellenix.tv;

import android.view.View;

public final class SeriesClickListener implements View.OnClickListener {
    public final int kind;
    public final SeriesActivity activity;

    public SeriesClickListener(SeriesActivity seriesActivity, int i) {
        this.kind = i;
        this.activity = seriesActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                SeriesActivity.openHomeAndFinish(this.activity, view);
                return;
            case 1:
                SeriesActivity.startUpdate(this.activity, view);
                return;
            case 2:
                SeriesActivity.openHome(this.activity, view);
                return;
            case 3:
                SeriesActivity.openConfig(this.activity, view);
                return;
            case 4:
                SeriesActivity.openSeries(this.activity, view);
                return;
            case 5:
                SeriesActivity.openMovies(this.activity, view);
                return;
            // The default case covers every kind above 5 and any negative value.
            default:
                SeriesActivity.openLive(this.activity, view);
                return;
        }
    }
}
