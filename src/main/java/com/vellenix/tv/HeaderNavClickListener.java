/*
 * Click listener for header navigation, with one instance per target. Modes 0 to 2 select the
 * home, live or movies handler and any other value selects the series handler, each given the
 * stored string, the activity and the clicked view.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.view.View;

public final class HeaderNavClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * Passed unchanged to whichever HeaderNav handler the mode selects; this class never reads it
     * itself.
     */
    public final String str;
    public final Activity activity;
    public HeaderNavClickListener(String str, Activity activity, int i) {
        this.mode = i;
        this.str = str;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                HeaderNav.onHomeClick(this.str, this.activity, view);
                return;
            case 1:
                HeaderNav.onLiveClick(this.str, this.activity, view);
                return;
            case 2:
                HeaderNav.onMoviesClick(this.str, this.activity, view);
                return;
            default:
                HeaderNav.onSeriesClick(this.str, this.activity, view);
                return;
        }
    }
}
