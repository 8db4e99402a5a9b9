/*
 * Hands a page of items, together with a number and a text, to MoviesActivity as the next page.
 * Kind 0 applies it as a category page, and every other kind applies it as a search page.
 */
package com.vellenix.tv;

import java.util.List;

public final class MoviesListRunnable implements Runnable {
    public final int kind;
    public final int number;
    public final MoviesActivity activity;
    public final String text;
    public final List items;

    /**
     * All five values are set once here, so run() applies exactly the page that existed when the
     * task was built.
     */
    public MoviesListRunnable(int number, MoviesActivity activity, String text, int kind, List items) {
        this.kind = kind;
        this.number = number;
        this.activity = activity;
        this.text = text;
        this.items = items;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MoviesActivity.applyNextCategoryPage(number, activity, text, items);
                return;
            default:
                MoviesActivity.applyNextSearchPage(number, activity, text, items);
                return;
        }
    }
}
