/*
 * Carries one string to a SeriesActivity handler picked by kind. Kind 0 calls
 * preloadCategoryCount, 1 handleTextUpdate, 2 handleTextResult, and any other value
 * SearchTextWatcher's applySearchQuery.
 */
package com.vellenix.tv;

public final class SeriesTextRunnable implements Runnable {
    public final int kind;
    public final String text;
    public final SeriesActivity activity;

    /**
     * The two-argument form fixes kind at 0, so a runnable built with it always runs
     * preloadCategoryCount.
     */
    public SeriesTextRunnable(SeriesActivity seriesActivity, String str) {
        this.kind = 0;
        this.text = str;
        this.activity = seriesActivity;
    }

    public SeriesTextRunnable(SeriesActivity seriesActivity, String str, int i) {
        this.kind = i;
        this.activity = seriesActivity;
        this.text = str;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                String text = this.text;
                SeriesActivity.preloadCategoryCount(this.activity, text);
                return;
            case 1:
                SeriesActivity.handleTextUpdate(this.activity, this.text);
                return;
            case 2:
                SeriesActivity.handleTextResult(this.activity, this.text);
                return;
            default:
                SearchTextWatcher.Companion.applySearchQuery(this.activity, this.text);
                return;
        }
    }
}
