/*
 * Click listener whose index picks a KidsContentActivity static handler, which receives the
 * activity and the clicked view. Index 0 calls onBackClick, 1 openLive, 2 openMovies, and any
 * other value, not only 3, calls openSeries.
 */
package com.vellenix.tv;

import android.view.View;

public final class KidsContentClickListener implements View.OnClickListener {

    public final int index;
    public final KidsContentActivity activity;

    public KidsContentClickListener(KidsContentActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
            case 0:
                KidsContentActivity.onBackClick(activity,view);
                return;
            case 1:
                KidsContentActivity.openLive(activity,view);
                return;
            case 2:
                KidsContentActivity.openMovies(activity,view);
                return;
            default:
                KidsContentActivity.openSeries(activity,view);
                return;
        }

    }
}
