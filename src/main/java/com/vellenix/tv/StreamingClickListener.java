/*
 * Click listener that sends a tapped view to one of four StreamingBrowseActivity handlers, picked
 * by mode.
 */
package com.vellenix.tv;

import android.view.View;

// Encaminha cliques ao handler estatico de StreamingBrowseActivity escolhido pelo modo.
public final class StreamingClickListener implements android.view.View.OnClickListener {
    public final int mode;
    public final StreamingBrowseActivity activity;
    /**
     * Mode is passed after the activity here, the reverse of LiveClickListener.
     */
    public StreamingClickListener(StreamingBrowseActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public final void onClick(View v) {
        switch (mode) {
            case 0: StreamingBrowseActivity.onMoviesClick(activity, v); break;
            case 1: StreamingBrowseActivity.onSeriesClick(activity, v); break;
            case 2: StreamingBrowseActivity.onBackClick(activity, v); break;
            // Modes 3 and above, and negative modes, fall to onHomeClick.
            default: StreamingBrowseActivity.onHomeClick(activity, v); break;
        }
    }
}
