/*
 * Forwards a click and a stored index to one of two static handlers. Action 0 casts target to
 * SeriesDetailsActivity for an episode click, and any other action casts it to PlanoAdapter, so
 * target must match the action or the cast throws.
 */
package com.vellenix.tv;

import android.view.View;

public final class SeriesClickListener2 implements View.OnClickListener {
    public final int action;
    public final Object target;
    public final int index;

    public SeriesClickListener2(int index, int action, Object target) {
        this.action = action;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                EpisodesHorizontalLoader.Companion.onEpisodeClick((SeriesDetailsActivity) this.target, this.index, view);
                return;
            default:
                PlanoAdapter.onPlanoClick$lambda$1((PlanoAdapter) this.target, this.index, view);
                return;
        }
    }
}
