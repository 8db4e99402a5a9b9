/*
 * Carries a string and two ints to one of two SeriesActivity paging methods. The constructor
 * taking the activity first sets kind 0 and runs fetchCategoryNextPage. The one taking the string
 * first sets kind 1 and runs fetchSearchNextPage.
 */
package com.vellenix.tv;

public final class SeriesItemRunnable implements Runnable {
    public final int kind;
    public final SeriesActivity activity;
    public final String text;
    public final int firstValue;
    public final int secondValue;

    public SeriesItemRunnable(SeriesActivity seriesActivity, String str, int i, int i2) {
        this.kind = 0;
        this.activity = seriesActivity;
        this.text = str;
        this.firstValue = i;
        this.secondValue = i2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SeriesActivity.fetchCategoryNextPage(this.activity, this.text, this.firstValue, this.secondValue);
                return;
            default:
                SeriesActivity.fetchSearchNextPage(this.activity, this.text, this.firstValue, this.secondValue);
                return;
        }
    }

    /**
     * Only the parameter order tells this constructor apart from the category one.
     */
    public SeriesItemRunnable(String str, SeriesActivity activity, int i, int i2) {
        this.kind = 1;
        this.text = str;
        this.activity = activity;
        this.firstValue = i;
        this.secondValue = i2;
    }
}
