/*
 * Runnable that pairs a MoviesActivity with one MovieItem. Kind 0 removes that movie from
 * continue-watching, and any other kind saves it there; the item is fixed at construction.
 */
package com.vellenix.tv;

public final class MoviesItemRunnable2 implements Runnable {
    public final int kind;
    public final MoviesActivity activity;
    public final MovieItem item;

    public MoviesItemRunnable2(MoviesActivity activity, MovieItem item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MoviesActivity.runRemoveContinueWatching(activity, item);
                return;
            default:
                MoviesActivity.saveContinueWatchingMovie(activity, item);
                return;
        }
    }
}
