/*
 * Packs an activity, an int value and an action code into a Runnable so one class can stand for
 * several deferred calls, with run() choosing the static method by code. Codes 0 and 1 expect a
 * KidsContentActivity, and any other code casts the activity to RecordingPlayerActivity.
 */
package com.vellenix.tv;

import android.app.Activity;

public final class ActivityActionRunnable implements Runnable {
    public final int action;
    public final int value;
    public final Activity activity;

    public ActivityActionRunnable(KidsContentActivity activity, int value, int action) {
        this.action = action;
        this.activity = activity;
        this.value = value;
    }

    /**
     * Fixes the action at 2, so run() always takes the default branch to hideUiIfCurrent.
     */
    public ActivityActionRunnable(int value, RecordingPlayerActivity activity) {
        this.action = 2;
        this.value = value;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                KidsContentActivity.loadTodosFirstPageInBackground((KidsContentActivity) this.activity, this.value);
                return;
            case 1:
                KidsContentActivity$onCreate$11.selectCategory((KidsContentActivity) this.activity, this.value);
                return;
            default:
                RecordingPlayerActivity.hideUiIfCurrent(this.value, (RecordingPlayerActivity) this.activity);
                return;
        }
    }
}
