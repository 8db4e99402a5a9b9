/*
 * Hands a loaded list back to HomeActivity: kind 0 passes the items to onTop10SeriesLoaded, and
 * every other kind passes them to onTop10Loaded.
 */
package com.vellenix.tv;

import java.util.ArrayList;

/**
 * One class for many HomeActivity Runnables, the task chosen by kind.
 */
public final class HomeListRunnable implements Runnable {

    public final int kind;
    public final HomeActivity owner;
    /**
     * This is a raw ArrayList, so the element type is not checked here; each handler receives the
     * list as given.
     */
    public final ArrayList items;

    public HomeListRunnable(HomeActivity owner, ArrayList items, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                HomeActivity.onTop10SeriesLoaded(this.owner, this.items);
                return;
            default:
                HomeActivity.onTop10Loaded(this.owner, this.items);
                return;
        }
    }
}
