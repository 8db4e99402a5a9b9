/*
 * Runnable that hands a premium games list to HomeActivity. Mode 0 calls onPremiumGamesLoaded and
 * any other mode calls onPremiumGamesCacheLoaded, so one class serves both the loaded and the
 * cached list.
 */
package com.vellenix.tv;

import java.util.List;

public final class PremiumGamesRunnable implements Runnable {
    public final int mode;    public final HomeActivity activity;
    public final List list;
    public PremiumGamesRunnable(HomeActivity homeActivity, List list, int i) {
        this.mode = i;
        this.activity = homeActivity;
        this.list = list;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                HomeActivity.onPremiumGamesLoaded(this.activity, this.list);
                return;
            default:
                HomeActivity.onPremiumGamesCacheLoaded(this.activity, this.list);
                return;
        }
    }
}
