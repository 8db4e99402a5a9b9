/*
 * Starts the first page of a movie listing for a text and a number on the given activity. Kind 0
 * loads the first search page, and any other kind loads the first category page.
 */
package com.vellenix.tv;

public final class MoviesQueryRunnable implements Runnable {
    public final int kind;
    public final MoviesActivity activity;
    public final String text;
    public final int number;

    public MoviesQueryRunnable(MoviesActivity activity, String text, int number, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
        this.number = number;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MoviesActivity.runLoadSearchFirstPage(activity, text, number);
                return;
            default:
                MoviesActivity.runLoadCategoryFirstPage(activity, text, number);
                return;
        }
    }
}
