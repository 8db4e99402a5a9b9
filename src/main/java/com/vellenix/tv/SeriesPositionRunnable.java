/*
 * Carries a position into a SeriesActivity static method when run. Index 0 calls
 * loadCategoriesInBackground and any other index calls onLongPressTimeout, both with the activity
 * and the stored position.
 */
package com.vellenix.tv;

public final class SeriesPositionRunnable implements Runnable {
    public final int index;
    public final SeriesActivity activity;
    public final int position;

    public SeriesPositionRunnable(SeriesActivity activity, int position, int index) {
        this.index = index;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.index) {
            case 0:
                SeriesActivity.loadCategoriesInBackground(this.activity, this.position);
                return;
            default:
                SeriesActivity.onLongPressTimeout(this.activity, this.position);
                return;
        }
    }
}
