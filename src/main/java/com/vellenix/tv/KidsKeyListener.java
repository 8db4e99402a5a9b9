/*
 * Sends key events from four parts of a KidsContentActivity screen to that activity's static
 * handlers, chosen by the action code: 0 goes to home, 1 to search, 2 to the category list and any
 * other value to the grid. Each handler's boolean is returned unchanged as the consumed flag.
 */
package com.vellenix.tv;

import android.view.KeyEvent;
import android.view.View;

public final class KidsKeyListener implements View.OnKeyListener {

    public final int action;
    public final KidsContentActivity activity;

    public KidsKeyListener(KidsContentActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (action) {
            case 0:
                return KidsContentActivity.onHomeKey(activity, view, keyCode, event);
            case 1:
                return KidsContentActivity.onSearchKey(activity, view, keyCode, event);
            case 2:
                return KidsContentActivity.onCategoryListKey(activity, view, keyCode, event);
            default:
                return KidsContentActivity.onGridKey(activity, view, keyCode, event);
        }
    }
}
