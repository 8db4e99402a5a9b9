package com.vellenix.tv;

/**
 * Opens a channel URL chosen in the player's side browser.
 */
public final class PlayerActivityTv$setupLiveSideBrowser$6 {

    public static void openChannel(PlayerActivityTv tv, String url) {
        if (url == null || url.trim().isEmpty()) return;
        tv.setCanalUrlAtual(url);
        tv.tocar(url);
        tv.mostrarEpgTemporario();
    }
}
