/*
 * Carries a string and two ints to one of two MoviesActivity paging methods. The constructor used
 * sets kind: the one taking the activity first sets 0 and runs runLoadCategoryNextPage, while the
 * one taking the string first sets 1 and runs runLoadSearchNextPage.
 */
package com.vellenix.tv;

public final class MoviesItemRunnable implements Runnable {
    public final int kind;
    public final MoviesActivity activity;
    public final String text;
    public final int firstValue;
    public final int secondValue;

    public MoviesItemRunnable(MoviesActivity moviesActivity, String str, int i, int i2) {
        this.kind = 0;
        this.activity = moviesActivity;
        this.text = str;
        this.firstValue = i;
        this.secondValue = i2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MoviesActivity.runLoadCategoryNextPage(this.activity, this.text, this.firstValue, this.secondValue);
                return;
            default:
                MoviesActivity.runLoadSearchNextPage(this.activity, this.text, this.firstValue, this.secondValue);
                return;
        }
    }

    /**
     * Only the order of the first two arguments selects search paging here; no flag is passed.
     */
    public MoviesItemRunnable(String url, MoviesActivity moviesActivity, int i, int i2) {
        this.kind = 1;
        this.text = url;
        this.activity = moviesActivity;
        this.firstValue = i;
        this.secondValue = i2;
    }
}
