/*
 * Runnable that pairs one PlayerActivityTv with an index and, when run, calls one of thirty static
 * handlers with that activity, letting any single step be passed around as a Runnable. Indexes 0
 * to 12 call handlers on companion objects and nested PlayerActivityTv$ classes, 13 to 28 call
 * PlayerActivityTv's own task methods, and every other index reaches finishTask.
 */
package com.vellenix.tv;

public final class PlayerActivityTvTask implements Runnable {
    public final int caseIndex;
    public final PlayerActivityTv tvActivity;

    public PlayerActivityTvTask(int caseIndex, PlayerActivityTv tvActivity) {
        this.caseIndex = caseIndex;
        this.tvActivity = tvActivity;
    }

    @Override
    public final void run() {
        // The index is not range-checked: any value outside 0 to 28, including negatives, runs
        // finishTask, so a new step needs both a new case here and an index no other branch uses.
        switch (this.caseIndex) {
            case 0:
                PlayerActivityTv$abrirCanalPorId$1.onChannelNotFound(this.tvActivity);
                return;
            case 1:
                PlayerActivityTv$abrirCanalPorId$1.onChannelOpened(this.tvActivity);
                return;
            case 2:
                PlayerActivityTv$abrirFilmePorId$1.onMovieNotFound(this.tvActivity);
                return;
            case 3:
                PlayerActivityTv$abrirListaMeusAgendamentos$deleteItem$1.onDeleteSuccess(this.tvActivity);
                return;
            case 4:
                PlayerActivityTv$abrirListaMeusAgendamentos$deleteItem$1.onDeleteFailure(this.tvActivity);
                return;
            case 5:
                SeriesByIdLoader.Companion.showOpenSeriesError(this.tvActivity);
                return;
            case 6:
                EpgScheduleTask.Companion.showScheduleFailed(this.tvActivity);
                return;
            case 7:
                EpgScheduleTask.Companion.showScheduleError(this.tvActivity);
                return;
            case 8:
                // Indexes 8 and 9 both go to PlayerActivityTv$onCreate$1, just as 0 and 1 both go
                // to the abrirCanalPorId class and 3 and 4 to the deleteItem class; only the index
                // tells the two outcomes apart.
                PlayerActivityTv$onCreate$1.onStartupReady(this.tvActivity);
                return;
            case 9:
                PlayerActivityTv$onCreate$1.onStartupFailed(this.tvActivity);
                return;
            case 10:
                StartRecordingLambda.Companion.onEmptyStream(this.tvActivity);
                return;
            case 11:
                TocarLambda.Companion.onInvalidUrl(this.tvActivity);
                return;
            case 12:
                TocarLambda.Companion.showOpenError(this.tvActivity);
                return;
            case 13:
                // From here on, each branch calls a method of PlayerActivityTv itself instead of a
                // helper class.
                PlayerActivityTv.hideLoadingTask(this.tvActivity);
                return;
            case 14:
                PlayerActivityTv.showLoadingTask(this.tvActivity);
                return;
            case 15:
                PlayerActivityTv.hideControlsTask(this.tvActivity);
                return;
            case 16:
                PlayerActivityTv.showControlsTask(this.tvActivity);
                return;
            case 17:
                PlayerActivityTv.updateClockTask(this.tvActivity);
                return;
            case 18:
                PlayerActivityTv.hideInfoBannerTask(this.tvActivity);
                return;
            case 19:
                PlayerActivityTv.showInfoBannerTask(this.tvActivity);
                return;
            case 20:
                PlayerActivityTv.focusPlayerTask(this.tvActivity);
                return;
            case 21:
                PlayerActivityTv.hideSideBrowserTask(this.tvActivity);
                return;
            case 22:
                PlayerActivityTv.showSideBrowserTask(this.tvActivity);
                return;
            case 23:
                PlayerActivityTv.refreshEpgTask(this.tvActivity);
                return;
            case 24:
                PlayerActivityTv.updateProgressTask(this.tvActivity);
                return;
            case 25:
                PlayerActivityTv.retryPlaybackTask(this.tvActivity);
                return;
            case 26:
                PlayerActivityTv.hideErrorTask(this.tvActivity);
                return;
            case 27:
                PlayerActivityTv.hideQualityMenuTask(this.tvActivity);
                return;
            case 28:
                PlayerActivityTv.releasePlayerTask(this.tvActivity);
                return;
            default:
                // Reached by index 29 and by any out-of-range value, such as 30 or -1.
                PlayerActivityTv.finishTask(this.tvActivity);
                return;
        }
    }
}
