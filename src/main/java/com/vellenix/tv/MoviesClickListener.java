/*
 * Routes clicks on MoviesActivity controls to that activity's static handlers, choosing one by the
 * index fixed at construction. One index starts an activity itself instead.
 */
package com.vellenix.tv;

import android.view.View;

public final class MoviesClickListener implements View.OnClickListener {

    public final int index;
    public final MoviesActivity activity;

    public MoviesClickListener(MoviesActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // 0 calls openHome, 1 refreshMovieList, 2 openHomeActivity, 4 openSeries and 5 openMovies.
        // 6 or any unlisted value calls openLiveActivity.
        switch (index) {
            case 0:
                MoviesActivity.openHome(activity, view);
                return;
            case 1:
                MoviesActivity.refreshMovieList(activity, view);
                return;
            case 2:
                MoviesActivity.openHomeActivity(activity, view);
                return;
            case 3:
                // Starts TelaDescansoActivity directly, without using the view, and leaves this
                // activity running beneath it.
                activity.startActivity(new android.content.Intent(activity, TelaDescansoActivity.class));
                return;
            case 4:
                MoviesActivity.openSeries(activity, view);
                return;
            case 5:
                MoviesActivity.openMovies(activity, view);
                return;
            default:
                MoviesActivity.openLiveActivity(activity, view);
                return;
        }
    }
}
