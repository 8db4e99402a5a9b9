/*
 * Runnable that hands its activity and query to one of two static methods when run: action 0 calls
 * KidsContentActivity.loadSearchPageInBackground, and every other value calls applySearch on
 * KidsContentActivity$onCreate$9.
 */
package com.vellenix.tv;

public final class KidsContentTask implements Runnable {

    public final int action;

    public final KidsContentActivity activity;

    public final String query;

    public KidsContentTask(KidsContentActivity activity, String query, int action) {
        this.action = action;
        this.activity = activity;
        this.query = query;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                KidsContentActivity.loadSearchPageInBackground(this.activity, this.query);
                return;
            default:
                KidsContentActivity$onCreate$9.applySearch(this.activity, this.query);
                return;
        }
    }
}
