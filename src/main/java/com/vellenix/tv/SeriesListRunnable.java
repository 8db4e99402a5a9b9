/*
 * Applies a loaded page of series to SeriesActivity. Kind 0 passes the source id, the query and
 * the items to applySearchNextPage, and any other kind passes the same arguments to
 * applyCategoryNextPage.
 */
package com.vellenix.tv;

import java.util.List;

public final class SeriesListRunnable implements Runnable {
    public final int kind;
    public final int sourceId;
    public final SeriesActivity activity;
    public final String query;
    public final List nextItems;

    /**
     * The kind is the fourth argument and the source id is the first, so new SeriesListRunnable(7,
     * a, q, 0, items) applies a search page for source 7.
     */
    public SeriesListRunnable(int i, SeriesActivity seriesActivity, String str, int i2, List list) {
        this.kind = i2;
        this.sourceId = i;
        this.activity = seriesActivity;
        this.query = str;
        this.nextItems = list;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                String str = this.query;
                List list = this.nextItems;
                SeriesActivity.applySearchNextPage(this.sourceId, this.activity, str, list);
                return;
            default:
                String str2 = this.query;
                List list2 = this.nextItems;
                SeriesActivity.applyCategoryNextPage(this.sourceId, this.activity, str2, list2);
                return;
        }
    }
}
