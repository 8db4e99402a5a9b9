/*
 * Carries a list and a KidsContentActivity into a Runnable that appends the list to the grid, as a
 * normal page for kind 0 or as a search page otherwise.
 */
package com.vellenix.tv;

import java.util.List;

public final class KidsContentListRunnable implements Runnable {
    public final int kind;
    public final List list;
    public final KidsContentActivity activity;

    public KidsContentListRunnable(List list, KidsContentActivity activity, int kind) {
        this.kind = kind;
        this.list = list;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                KidsContentActivity.appendPageItems(list, activity);
                return;
            // Every kind other than 0 is treated as a search page.
            default:
                KidsContentActivity.appendSearchPage(list, activity);
                return;
        }
    }
}
