/*
 * Carries a list and an index into a deferred call on LiveActivity, picking one of three static
 * methods by selector.
 */
package com.vellenix.tv;

import java.util.List;

public final class LiveListRunnable implements Runnable {
    public final int selector;
    public final int index;
    /**
     * Only the reference is stored, not a copy. Changes made to the list before run executes are
     * seen by the target method.
     */
    public final List list;
    public final LiveActivity activity;

    /**
     * This three-argument constructor always sets selector 0, so it always leads to
     * applyChannelList.
     */
    public    LiveListRunnable(int index, LiveActivity liveActivity, List list) {
        this.selector = 0;
        this.list = list;
        this.activity = liveActivity;
        this.index = index;
    }

    public    LiveListRunnable(int index, LiveActivity liveActivity, List list, int selector) {
        this.selector = selector;
        this.index = index;
        this.activity = liveActivity;
        this.list = list;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.selector) {
            case 0:
                LiveActivity.applyChannelList(this.index, this.activity, this.list);
                return;
            case 1:
                LiveActivity.applyChannelListDeferred(this.index, this.activity, this.list);
                return;
            // Selectors 2 and above, and negatives, reach forwardLoadChannels.
            default:
                LiveActivity.forwardLoadChannels(this.index, this.activity, this.list);
                return;
        }
    }
}
