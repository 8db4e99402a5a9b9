/*
 * Maps clicks on the series player's controls to static SeriesPlayerActivity handlers, one per
 * selector. Play/pause, rewind, forward, episode navigation, favorite and subtitle buttons all
 * share this class.
 */
package com.vellenix.tv;

import android.view.View;

public final class SeriesPlayerClickListener implements View.OnClickListener {
    public final int selector;
    public final SeriesPlayerActivity activity;

    /**
     * The selector comes before the activity, the reverse of ConfigClickListener. Because the
     * types differ, swapping them will not compile.
     */
    public    SeriesPlayerClickListener(int selector, SeriesPlayerActivity seriesPlayerActivity) {
      this.selector = selector;
        this.activity = seriesPlayerActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Each case breaks after one call, so a click never triggers two handlers.
        switch (this.selector) {
            case 0:
                SeriesPlayerActivity.onPlayPauseClick(this.activity, view);
                break;
            case 1:
                SeriesPlayerActivity.onRewindClick(this.activity, view);
                break;
            case 2:
                SeriesPlayerActivity.onForwardClick(this.activity, view);
                break;
            case 3:
                SeriesPlayerActivity.onNextEpisodeClick(this.activity, view);
                break;
            case 4:
                SeriesPlayerActivity.onPreviousEpisodeClick(this.activity, view);
                break;
            case 5:
                SeriesPlayerActivity.onFavoriteClick(this.activity, view);
                break;
            // Any selector outside 0 to 5 toggles subtitles, so a new control needs a case before
            // default.
            default:
                SeriesPlayerActivity.onSubtitleClick(this.activity, view);
                break;
        }
    }
}
