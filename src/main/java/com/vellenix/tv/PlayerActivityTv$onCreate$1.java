package com.vellenix.tv;

/**
 * End of the player's start-up background load.
 */
public final class PlayerActivityTv$onCreate$1 {

    public static void onStartupReady(PlayerActivityTv tv) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onStartupFailed(PlayerActivityTv tv) {
        throw new UnsupportedOperationException("TODO");
    }
}
