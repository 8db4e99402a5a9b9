/*
 * Runnable that carries a MoviesActivity and a text argument and, when run, dispatches on kind: 0
 * calls runPreloadNextCategory, 1 calls restoreCategoryAfterPin, and any other value calls
 * BuscaTextWatcher.runSearchQuery.
 */
package com.vellenix.tv;

public final class MoviesRunnable implements Runnable {
    public final int kind;
    public final MoviesActivity activity;
    public final String text;

    /**
     * The two-argument form fixes kind at 0, the preload case.
     */
    public MoviesRunnable(MoviesActivity activity, String text) {
        this.kind = 0;
        this.text = text;
        this.activity = activity;
    }
    public MoviesRunnable(MoviesActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }
    public final void run() {
        switch (kind) {
            case 0:
                MoviesActivity.runPreloadNextCategory(activity, text);
                break;
            case 1:
                MoviesActivity.restoreCategoryAfterPin(activity, text);
                break;
            // Any kind other than 0 or 1, including negative values, ends up here.
            default:
                BuscaTextWatcher.runSearchQuery(activity, text);
                break;
        }
    }
}
