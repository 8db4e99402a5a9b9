/*
 * Starts a first-page load for SeriesActivity: kind 0 loads a category and any other kind loads a
 * search. Both pass the stored text and count unchanged.
 */
package com.vellenix.tv;

/**
 * One class for many SeriesActivity Runnables, the task chosen by kind.
 */
public final class SeriesTitleRunnable implements Runnable {

    public final int kind;
    public final SeriesActivity owner;
    public final String text;
    public final int count;

    /**
     * The two ints, count and kind, sit next to each other; swapping them compiles but changes the
     * task and its count.
     */
    public SeriesTitleRunnable(SeriesActivity owner, String text, int count, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
        this.count = count;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SeriesActivity.fetchCategoryFirstPage(this.owner, this.text, this.count);
                return;
            default:
                SeriesActivity.fetchSearchFirstPage(this.owner, this.text, this.count);
                return;
        }
    }
}
