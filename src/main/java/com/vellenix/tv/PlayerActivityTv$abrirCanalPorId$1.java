package com.vellenix.tv;

/**
 * Results of looking up a live channel by id from the player.
 */
public final class PlayerActivityTv$abrirCanalPorId$1 {

    public static void applyLiveChannel(PlayerActivityTv tv, LiveItem item) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onChannelOpened(PlayerActivityTv tv) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onChannelNotFound(PlayerActivityTv tv) {
        throw new UnsupportedOperationException("TODO");
    }
}
