/*
 * Runnable that bundles an activity with a text and a timestamp and, when run, forwards them to a
 * handler picked by caseIndex. The PlayerActivityTv constructor takes the index from its caller,
 * while the HomeActivity constructor fixes it at 2, so a HomeActivity task always reaches the
 * HomeActivity branch.
 */
package com.vellenix.tv;

import android.app.Activity;

public final class ActivityLongTask implements Runnable {
    public final int caseIndex;
    public final Activity activity;
    public final String text;
    public final long timestamp;

    public ActivityLongTask(PlayerActivityTv activity, long timestamp, String text, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
        this.timestamp = timestamp;
        this.text = text;
    }

    public ActivityLongTask(HomeActivity activity, String text, long timestamp) {
        this.caseIndex = 2;
        this.activity = activity;
        this.text = text;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0: {
                long timestamp = this.timestamp;
                String text = this.text;
                EpgScheduleTask.Companion.showScheduled((PlayerActivityTv) this.activity, timestamp, text);
                return;
            }
            case 1: {
                long timestamp = this.timestamp;
                String text = this.text;
                EpgScheduleTask.Companion.showAlreadyScheduled((PlayerActivityTv) this.activity, timestamp, text);
                return;
            }
            // Any index other than 0 or 1 lands here, including one passed to the PlayerActivityTv
            // constructor, where the HomeActivity cast then throws ClassCastException.
            default: {
                String text = this.text;
                long timestamp = this.timestamp;
                HomeActivity.applyResult((HomeActivity) this.activity, text, timestamp);
                return;
            }
        }
    }
}
