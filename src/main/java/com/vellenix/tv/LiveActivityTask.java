/*
 * Runnable that wraps one LiveActivity and an index and, when run, calls one of twenty static
 * handlers with that activity, so a chosen UI step can be run later as a plain Runnable without a
 * class of its own. Index 0 goes to onCategoryLoaded of LiveActivity$abrirCategoria$2, 1 to 18 go
 * to LiveActivity's own task methods, and anything else reaches finishTask.
 */
package com.vellenix.tv;

public final class LiveActivityTask implements Runnable {
    public final int caseIndex;
    public final LiveActivity liveActivity;

    public LiveActivityTask(int caseIndex, LiveActivity liveActivity) {
        this.caseIndex = caseIndex;
        this.liveActivity = liveActivity;
    }

    @Override
    public final void run() {
        // Because the default branch catches every unmatched index, including negatives and values
        // from 19 up, a wrong index silently runs finishTask rather than failing; a new step needs
        // its own case added here.
        switch (this.caseIndex) {
            case 0:
                LiveActivity$abrirCategoria$2.onCategoryLoaded(this.liveActivity);
                return;
            case 1:
                LiveActivity.hideLoadingTask(this.liveActivity);
                return;
            case 2:
                LiveActivity.showLoadingTask(this.liveActivity);
                return;
            case 3:
                LiveActivity.hideControlsTask(this.liveActivity);
                return;
            case 4:
                LiveActivity.showControlsTask(this.liveActivity);
                return;
            case 5:
                LiveActivity.updateClockTask(this.liveActivity);
                return;
            case 6:
                LiveActivity.hideInfoBannerTask(this.liveActivity);
                return;
            case 7:
                LiveActivity.showInfoBannerTask(this.liveActivity);
                return;
            case 8:
                LiveActivity.focusChannelListTask(this.liveActivity);
                return;
            case 9:
                LiveActivity.focusCategoryListTask(this.liveActivity);
                return;
            case 10:
                LiveActivity.refreshChannelsTask(this.liveActivity);
                return;
            case 11:
                LiveActivity.refreshEpgTask(this.liveActivity);
                return;
            case 12:
                LiveActivity.hidePreviewTask(this.liveActivity);
                return;
            case 13:
                LiveActivity.showPreviewTask(this.liveActivity);
                return;
            case 14:
                LiveActivity.releasePlayerTask(this.liveActivity);
                return;
            case 15:
                LiveActivity.retryPlaybackTask(this.liveActivity);
                return;
            case 16:
                LiveActivity.hideSearchTask(this.liveActivity);
                return;
            case 17:
                LiveActivity.showSearchTask(this.liveActivity);
                return;
            case 18:
                LiveActivity.scrollToSelectionTask(this.liveActivity);
                return;
            default:
                // A task built with 19 ends up here, as does one built with 25 or -1.
                LiveActivity.finishTask(this.liveActivity);
                return;
        }
    }
}
