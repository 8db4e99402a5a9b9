package com.vellenix.tv;

/**
 * Applies a loaded live category to the player's channel list.
 */
public final class PlayerActivityTv$abrirCategoriaLiveNoPlayer$1 {

    public static void showCategory(PlayerActivityTv tv, int position, boolean focarLista, boolean autoPlay) {
        throw new UnsupportedOperationException("TODO");
    }
}
