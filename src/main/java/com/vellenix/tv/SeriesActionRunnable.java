/*
 * Runs one of six static SeriesActivity tasks against the stored activity. The runnable carries no
 * other data, so each task reads the activity's state at the moment it runs, not when it was
 * posted.
 */
package com.vellenix.tv;

/**
 * One class for many SeriesActivity Runnables, the task chosen by kind.
 */
public final class SeriesActionRunnable implements Runnable {

    public final int kind;
    public final SeriesActivity target;

    public SeriesActionRunnable(SeriesActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SeriesActivity.loadPendingCategory(this.target);
                return;
            case 1:
                SeriesActivity.refreshCategoryAdapter(this.target);
                return;
            case 2:
                SeriesActivity.preloadSearchWindow(this.target);
                return;
            case 3:
                SeriesActivity.onRemovedFromContinue(this.target);
                return;
            case 4:
                SeriesActivity.preloadGridWindow(this.target);
                return;
            // Kind 5 and any unlisted kind call refreshCategoryList.
            default:
                SeriesActivity.refreshCategoryList(this.target);
                return;
        }
    }
}
