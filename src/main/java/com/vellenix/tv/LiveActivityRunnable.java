/*
 * Schedules one of ten index-based steps on LiveActivity, such as focusing a channel, loading a
 * category or clearing the search. run passes the stored index and activity to the static method
 * the selector picks. The two constructors build identical objects and differ only in argument
 * order.
 */
package com.vellenix.tv;

public final class LiveActivityRunnable implements Runnable {
    public final int selector;
    /**
     * Passed unchanged as the first argument of the chosen method. This class never checks its
     * range.
     */
    public final int index;
    public final LiveActivity activity;

    public    LiveActivityRunnable(int index, LiveActivity liveActivity, int selector) {
      this.selector = selector;
        this.index = index;
        this.activity = liveActivity;
    }

    /**
     * Same result as the first constructor, with the activity and index swapped in the argument
     * list.
     */
    public    LiveActivityRunnable(LiveActivity liveActivity, int index, int selector) {
        this.selector = selector;
        this.activity = liveActivity;
        this.index = index;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.selector) {
            case 0:
                LiveActivity.goBackToCategoryList(this.index, this.activity);
                return;
            case 1:
                LiveActivity.focusChannelAt(this.index, this.activity);
                return;
            case 2:
                LiveActivity.focusHeartAt(this.index, this.activity);
                return;
            case 3:
                LiveActivity.runCategoryLoad(this.index, this.activity);
                return;
            case 4:
                LiveActivity.restoreCategorySelection(this.index, this.activity);
                return;
            case 5:
                LiveActivity.clearChannelSearch(this.index, this.activity);
                return;
            case 6:
                LiveActivity.loadChannelsForCategory(this.index, this.activity);
                return;
            case 7:
                LiveActivity.reloadChannelList(this.index, this.activity);
                return;
            case 8:
                LiveActivity.forwardHeartFocusSelect(this.index, this.activity);
                return;
            // Selectors 9 and above, and negative ones, call resetCategoryFocus.
            default:
                LiveActivity.resetCategoryFocus(this.index, this.activity);
                return;
        }
    }
}
