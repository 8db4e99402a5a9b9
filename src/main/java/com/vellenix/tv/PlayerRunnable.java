/*
 * Deferred live-category action for PlayerActivityTv. The constructor used sets the mode, and the
 * payload slot holds a List or a category String to match.
 */
package com.vellenix.tv;

import java.util.List;

// Runnable que repassa os parametros capturados a PlayerActivityTv; o construtor usado define o modo.
public final class PlayerRunnable implements Runnable {
    public final int mode;
    public final PlayerActivityTv activity;
    public final Object payload;    // List no modo 0, String no modo 1
    public final boolean flag;
    public final int index;
    public final boolean flagB;
    /**
     * Mode 0 sends the List to openLiveCategoryInPlayer with the activity first.
     */
    public PlayerRunnable(PlayerActivityTv activity, List list, boolean focusList, int categoryPos, boolean autoPlay) { this.mode = 0; this.activity = activity; this.payload = list; this.flag = focusList; this.index = categoryPos; this.flagB = autoPlay; }
    public PlayerRunnable(String category, PlayerActivityTv activity, boolean focusList, int categoryPos, boolean autoPlay) { this.mode = 1; this.payload = category; this.activity = activity; this.flag = focusList; this.index = categoryPos; this.flagB = autoPlay; }

    @Override
    public final void run() {
        switch (mode) {
            case 0: PlayerActivityTv.openLiveCategoryInPlayer(activity, (List) payload, flag, index, flagB); break;
            // Mode 1 reaches here, and the string comes before the activity in this call, the same
            // as in the second constructor's parameter order.
            default: PlayerActivityTv.runLiveCategoryLoad((String) payload, activity, flag, index, flagB); break;
        }
    }
}
