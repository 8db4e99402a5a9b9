/*
 * Forwards key events to a SeriesActivity static handler picked by index: 0 onCategoryKey, 1
 * onGridKey, any other value onSearchKey. The handler's boolean is returned unchanged, so true
 * marks the event consumed and false lets the view process it normally.
 */
package com.vellenix.tv;

import android.view.KeyEvent;
import android.view.View;

public final class SeriesKeyListener implements View.OnKeyListener {

    public final int index;
    public final SeriesActivity activity;

    public SeriesKeyListener(SeriesActivity activityx, int indexx) {
        index = indexx;
        activity = activityx;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        SeriesActivity activity2;
        switch (index) {
            case 0:
                activity2 = activity;
                return SeriesActivity.onCategoryKey( activity2,view,keyCode,event);
            case 1:
                activity2 = activity;
                return SeriesActivity.onGridKey(activity2,view,keyCode,event);
            default:
                activity2 = activity;
                return SeriesActivity.onSearchKey(activity2,view,keyCode,event);
        }
    }
}
