/*
 * Routes key events from a view to a static handler chosen by the action code, passing the stored
 * int with the view, key code and event. Code 0 treats the activity as a SeriesDetailsActivity and
 * arg as an index, and any other code casts it to LiveActivity and passes arg as a direction.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

public final class ActivityKeyListener implements View.OnKeyListener {

    public final int action;
    public final Activity activity;
    public final int arg;

    public ActivityKeyListener(Activity activity, int arg, int action) {
        this.action = action;
        this.activity = activity;
        this.arg = arg;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (action) {
            case 0: {
                SeriesDetailsActivity this$0 = (SeriesDetailsActivity) activity;
                int idx = arg;
                return EpisodesHorizontalLoader.Companion.onEpisodeKey(this$0, idx, view, keyCode, event);
            }
            default: {
                LiveActivity this$0 = (LiveActivity) activity;
                int direction = arg;
                return LiveActivity.forwardChannelKey(this$0, direction, view, keyCode, event);
            }
        }
    }
}
