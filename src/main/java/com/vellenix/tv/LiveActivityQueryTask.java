/*
 * Runnable pairing a LiveActivity with a string and passing both, by caseIndex, to showMessage
 * (0), showError (1) or, for every other index, applySearch of LiveActivity$configurarBusca$3.
 */
package com.vellenix.tv;

public final class LiveActivityQueryTask implements Runnable {
    public final int caseIndex;
    public final LiveActivity liveActivity;
    /**
     * The one string serves as message, error text or search text, depending on the index.
     */
    public final String query;

    public LiveActivityQueryTask(LiveActivity liveActivity, String query, int caseIndex) {
        this.caseIndex = caseIndex;
        this.liveActivity = liveActivity;
        this.query = query;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0:
                LiveActivity.showMessage(this.liveActivity, this.query);
                return;
            case 1:
                LiveActivity.showError(this.liveActivity, this.query);
                return;
            default:
                LiveActivity$configurarBusca$3.applySearch(this.liveActivity, this.query);
                return;
        }
    }
}
