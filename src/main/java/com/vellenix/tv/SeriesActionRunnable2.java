/*
 * Applies a first page of series results to SeriesActivity: kind 0 runs applyCategoryFirstPage,
 * and any other value runs applySearchFirstPage. Both receive the same two ints, string and list.
 */
package com.vellenix.tv;

import java.util.List;

public final class SeriesActionRunnable2 implements Runnable {
    public final int kind;
    public final int firstValue;
    public final SeriesActivity activity;
    public final String text;
    public final int secondValue;
    public final List items;

    /**
     * The last argument is the kind, while the first int becomes the first argument of the target
     * method. The list reference is stored as given.
     */
    public SeriesActionRunnable2(int i, SeriesActivity seriesActivity, String str, int i2, List list, int i3) {
        this.kind = i3;
        this.firstValue = i;
        this.activity = seriesActivity;
        this.text = str;
        this.secondValue = i2;
        this.items = list;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                int i = this.firstValue;
                SeriesActivity seriesActivity = this.activity;
                String str = this.text;
                int i2 = this.secondValue;
                List list = this.items;
                SeriesActivity.applyCategoryFirstPage(i, seriesActivity, str, i2, list);
                return;
            }
            default: {
                int i3 = this.firstValue;
                SeriesActivity seriesActivity2 = this.activity;
                String str2 = this.text;
                int i4 = this.secondValue;
                List list2 = this.items;
                SeriesActivity.applySearchFirstPage(i3, seriesActivity2, str2, i4, list2);
                return;
            }
        }
    }
}
