/*
 * Applies a live channel lookup's outcome to PlayerActivityTv: a found channel becomes current and
 * plays, then the list closes and mostrarEpgTemporario runs; a missing one only shows a toast.
 */
package com.vellenix.tv;

/**
 * Results of looking up a live channel by id from the player.
 */
public final class PlayerActivityTv$abrirCanalPorId$1 {

    public static void applyLiveChannel(PlayerActivityTv tv, LiveItem item) {
        tv.setCanalNomeAtual(item.getNome());
        tv.setCanalLogoAtual(item.getLogo());
        tv.setCanalUrlAtual(item.getUrl());
        // A blank or whitespace-only category keeps the previous category rather than clearing it.
        if (!item.getCategoria().trim().isEmpty()) tv.setCategoriaCanalAtual(item.getCategoria());
        tv.atualizarRodapeCanal();
        tv.tocar(item.getUrl());
    }

    public static void onChannelOpened(PlayerActivityTv tv) {
        tv.toggleList(false);
        tv.mostrarEpgTemporario();
    }

    public static void onChannelNotFound(PlayerActivityTv tv) {
        tv.toast("Canal não encontrado");
    }
}
