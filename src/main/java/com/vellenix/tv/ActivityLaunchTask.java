/*
 * Runnable that carries an activity, a position and two flags, and on run passes them to one of
 * two showCategory handlers chosen by caseIndex. Index 0 casts the activity to LiveActivity, and
 * every other index casts it to PlayerActivityTv.
 */
package com.vellenix.tv;

import android.app.Activity;

public final class ActivityLaunchTask implements Runnable {
    public final int caseIndex;
    public final Activity activity;
    public final int position;
    public final boolean flagA;
    public final boolean flagB;

    public ActivityLaunchTask(Activity activity, int position, boolean flagA, boolean flagB, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
        this.position = position;
        this.flagA = flagA;
        this.flagB = flagB;
    }

    @Override
    public final void run() {
        // The activity's type must match the index: a LiveActivity stored with a nonzero index
        // throws ClassCastException when the task runs, not when it is built.
        switch (this.caseIndex) {
            case 0: {
                boolean flagA = this.flagA;
                boolean flagB = this.flagB;
                LiveActivity$abrirCategoria$3.showCategory((LiveActivity) this.activity, this.position, flagA, flagB);
                return;
            }
            default: {
                boolean flagA = this.flagA;
                boolean flagB = this.flagB;
                PlayerActivityTv$abrirCategoriaLiveNoPlayer$1.showCategory((PlayerActivityTv) this.activity, this.position, flagA, flagB);
                return;
            }
        }
    }
}
