/*
 * Runs one MoviesActivity step chosen by kind, so many actions can share one Runnable type. Kinds
 * 0 to 8 each map to their own static MoviesActivity method. Any other value, including a negative
 * one, runs reloadCategoriesAfterUpdate, and every call receives only the stored activity.
 */
package com.vellenix.tv;

public final class MoviesActionRunnable implements Runnable {
    public final int kind;
    public final MoviesActivity activity;

    public MoviesActionRunnable(MoviesActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // A new action needs its own case before default; otherwise its kind falls through to the
        // category reload.
        switch (this.kind) {
            case 0:
                MoviesActivity.selectPendingCategory(this.activity);
                return;
            case 1:
                MoviesActivity.onCategoryCounted(this.activity);
                return;
            case 2:
                MoviesActivity.preloadSearchWindow(this.activity);
                return;
            case 3:
                MoviesActivity.onRemovedFromContinue(this.activity);
                return;
            case 4:
                MoviesActivity.preloadCategoryWindow(this.activity);
                return;
            case 5:
                MoviesActivity.onNextCategoryCounted(this.activity);
                return;
            case 6:
                MoviesActivity.focusFirstMovie(this.activity);
                return;
            case 7:
                MoviesActivity.focusCategoryList(this.activity);
                return;
            case 8:
                MoviesActivity.refreshFixedCategories(this.activity);
                return;
            default:
                MoviesActivity.reloadCategoriesAfterUpdate(this.activity);
                return;
        }
    }
}
