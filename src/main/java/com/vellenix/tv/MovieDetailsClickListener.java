/*
 * Click listener for MovieDetailsActivity. Mode 0 forwards to openLocalPlayerClick and any other
 * mode to toggleFavoriteClick, each getting the captured activity and the clicked view.
 */
package com.vellenix.tv;

import android.view.View;

public final class MovieDetailsClickListener implements View.OnClickListener {
    public final int mode;    public final MovieDetailsActivity mActivity;
    public MovieDetailsClickListener(MovieDetailsActivity movieDetailsActivity, int i) {
        this.mode = i;
        this.mActivity = movieDetailsActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                MovieDetailsActivity.openLocalPlayerClick(this.mActivity, view);
                return;
            default:
                MovieDetailsActivity.toggleFavoriteClick(this.mActivity, view);
                return;
        }
    }
}
