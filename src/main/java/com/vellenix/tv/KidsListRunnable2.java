/*
 * Carries a token, an activity, a position and one payload into a Runnable whose run() calls one
 * of two static methods. The constructor used fixes the action: a List with a KidsContentActivity
 * gives action 0 and onFirstPageLoaded, and a String with a PlayerActivityTv gives action 1 and
 * scheduleNeighborPrewarm.
 */
package com.vellenix.tv;

import android.app.Activity;

import java.util.List;

public final class KidsListRunnable2 implements Runnable {
    public final int action;
    public final int token;
    public final Activity activity;
    public final int position;
    /**
     * Typed as Object because it holds a List for action 0 and a String for action 1, and run()
     * casts it back to match.
     */
    public final Object items;

    public KidsListRunnable2(int token, KidsContentActivity activity, int position, List items) {
        this.action = 0;
        this.token = token;
        this.activity = activity;
        this.position = position;
        this.items = items;
    }

    public KidsListRunnable2(int token, PlayerActivityTv activity, String items, int position) {
        this.action = 1;
        this.token = token;
        this.activity = activity;
        this.items = items;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                KidsContentActivity.onFirstPageLoaded(this.token, (KidsContentActivity) this.activity, this.position, (List) this.items);
                return;
            default:
                PlayerActivityTv.scheduleNeighborPrewarm(this.token, (PlayerActivityTv) this.activity, (String) this.items, this.position);
                return;
        }
    }
}
