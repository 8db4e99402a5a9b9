/*
 * Item click listener that passes each click, with its parent, view, position and id, to one of
 * two static SeriesActivity handlers chosen by kind.
 */
package com.vellenix.tv;

import android.view.View;
import android.widget.AdapterView;

public final class SeriesItemClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final SeriesActivity activity;

    public SeriesItemClickListener(SeriesActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 0:
                SeriesActivity.onCategoryItemClick(activity, parent, view, position, id);
                break;
            // Kind 0 goes to the category handler; every other value, not just 1, goes to the
            // series handler.
            default:
                SeriesActivity.onSeriesItemClick(activity, parent, view, position, id);
        }
    }

}
