/*
 * Calls one of MoviePosterAdapter's two notify helpers with a row index: kind 0 follows a
 * warm-cache load, and any other kind follows a poster fetch.
 */
package com.vellenix.tv;

/**
 * One class for many MoviePosterAdapter Runnables, the task chosen by kind.
 */
public final class MoviePosterRunnable implements Runnable {

    public final int kind;
    public final int index;
    public final MoviePosterAdapter posterAdapter;

    /**
     * Index comes before kind, and both are ints, so swapping them compiles but picks the wrong
     * task and row.
     */
    public MoviePosterRunnable(int index, int kind, MoviePosterAdapter posterAdapter) {
        this.kind = kind;
        this.index = index;
        this.posterAdapter = posterAdapter;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MoviePosterAdapter.notifyIfWarmCacheCurrent(this.index, this.posterAdapter);
                return;
            default:
                MoviePosterAdapter.notifyIfPosterFetchCurrent(this.index, this.posterAdapter);
                return;
        }
    }
}
