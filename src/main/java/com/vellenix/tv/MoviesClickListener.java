package com.vellenix.tv;

import android.view.View;

/**
 * One listener class serves the movie screen's buttons. index picks the action and is fixed at
 * construction.
 */
public final class MoviesClickListener implements View.OnClickListener {

    public final int index;
    public final MoviesActivity activity;

    public MoviesClickListener(MoviesActivity activityx, int indexx) {
        index = indexx;
        activity = activityx;
    }

    @Override
    public final void onClick(View view) {
        MoviesActivity activity2;
        switch (index) {
            case 0:
                activity2 = activity;
                MoviesActivity.openHome(activity2,view);
                return;
            case 1:
                activity2 = activity;
                MoviesActivity.refreshMovieList(activity2, view);
                return;
            case 2:
                activity2 = activity;
                MoviesActivity.openHomeActivity(activity2, view);
                return;
            case 3:
                activity2 = activity;
                activity2.startActivity(new android.content.Intent(activity2, TelaDescansoActivity.class));
                return;
            case 4:
                activity2 = activity;
                MoviesActivity.openSeries(activity2, view);
                return;
            case 5:
                activity2 = activity;
                MoviesActivity.openMovies(activity2, view);
                return;
            // Any index outside 0 to 5, negatives included, opens the live screen.
            default:
                activity2 = activity;
                MoviesActivity.openLiveActivity(activity2, view);
                return;
        }
    }
}
