/*
 * Routes a click to one of six static handlers, picked by an action code fixed at construction.
 * The stored target, argument and index go unchanged to that handler along with the clicked view.
 * One listener class thus serves handlers in SeasonsLoader, HomeActivity, KidsContentActivity,
 * LiveChannelAdapter, MoviesActivity and SeriesActivity.
 */
package com.vellenix.tv;

import android.view.View;
import android.widget.Button;

public final class ButtonClickListener implements View.OnClickListener {

    public final int action;

    public final Object target;

    public final Object argument;

    public final int index;

    public ButtonClickListener(Object target, Object argument, int index, int action) {
        this.action = action;
        this.target = target;
        this.argument = argument;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        // Each case casts target and argument to the types its handler takes, so a caller's action
        // code must match the objects it passes or the click throws ClassCastException. Any code
        // other than 0 to 4 goes to SeriesActivity.onCategoryViewClick.
        switch (action) {
            case 0:
                int i = this.index;
                SeasonsLoader.Companion.onSeasonClick((SeriesDetailsActivity) this.target, (Button) this.argument, i, view);
                return;
            case 1:
                int i2 = this.index;
                HomeActivity.openStreamingProvider((HomeActivity) this.target, (String) this.argument, i2, view);
                return;
            case 2:
                int i3 = this.index;
                View view2 = (View) this.argument;
                KidsContentActivity.KidsCategoriasAdapter.onCategoryItemClick((KidsContentActivity) this.target, view2, i3, view);
                return;
            case 3:
                int i4 = this.index;
                LiveItem liveItem = (LiveItem) this.argument;
                LiveChannelAdapter.openChannelClick((LiveChannelAdapter) this.target, liveItem, i4, view);
                return;
            case 4:
                int i5 = this.index;
                View view3 = (View) this.argument;
                MoviesActivity.CategoriasAdapter.handleCategoryRowClick((MoviesActivity) this.target, view3, i5, view);
                return;
            default:
                int i6 = this.index;
                View view4 = (View) this.argument;
                SeriesActivity.onCategoryViewClick((SeriesActivity) this.target, view4, i6, view);
                return;
        }
    }
}
