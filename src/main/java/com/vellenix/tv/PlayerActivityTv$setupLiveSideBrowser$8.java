package com.vellenix.tv;

/**
 * Deferred step of the player's side browser at one list position.
 */
public final class PlayerActivityTv$setupLiveSideBrowser$8 {

    public static void a(int index, PlayerActivityTv tv) {
        throw new UnsupportedOperationException("TODO");
    }
}
