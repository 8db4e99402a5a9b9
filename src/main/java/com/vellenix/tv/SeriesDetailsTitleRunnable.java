/*
 * Carries a SeriesDetailsActivity and a text into a Runnable. It shows the fallback poster for
 * kind 0, loads the backdrop for kind 1 and loads the poster for any other kind, each using that
 * text.
 */
package com.vellenix.tv;

public final class SeriesDetailsTitleRunnable implements Runnable {
    public final int kind;
    public final SeriesDetailsActivity activity;
    public final String text;

    /**
     * This two-argument form always sets kind 0, the PosterFallbackTask path.
     */
    public SeriesDetailsTitleRunnable(SeriesDetailsActivity activity, String text) {
        this.kind = 0;
        this.text = text;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PosterFallbackTask.showPoster(activity, text);
                return;
            case 1:
                SeriesDetailsActivity.runLoadBackdrop(activity, text);
                return;
            default:
                SeriesDetailsActivity.runLoadPoster(activity, text);
                return;
        }
    }

    public SeriesDetailsTitleRunnable(SeriesDetailsActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }
}
