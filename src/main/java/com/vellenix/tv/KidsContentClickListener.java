package com.vellenix.tv;

import android.view.View;

/**
 * index 0 goes back, 1 opens live and 2 opens movies. Every other value opens series.
 */
public final class KidsContentClickListener implements View.OnClickListener {

    public final int index;
    public final KidsContentActivity activity;

    public KidsContentClickListener(KidsContentActivity activityx, int indexx) {
        index = indexx;
        activity = activityx;
    }

    @Override
    public final void onClick(View view) {
        KidsContentActivity activity2;
        switch (index) {
            case 0:
                activity2 = activity;
                KidsContentActivity.onBackClick(activity2,view);
                return;
            case 1:
                activity2 = activity;
                KidsContentActivity.openLive(activity2,view);
                return;
            case 2:
                activity2 = activity;
                KidsContentActivity.openMovies(activity2,view);
                return;
            default:
                activity2 = activity;
                KidsContentActivity.openSeries(activity2,view);
                return;
        }

    }
}
