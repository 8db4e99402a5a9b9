package com.vellenix.tv;

/**
 * End of the player's start-up background load.
 */
public final class PlayerActivityTv$onCreate$1 {

    /**
     * The categories are in: the category of the channel on screen loads into the side browser
     * (so channel up and down have neighbours), shown and focused if the list is open.
     */
    public static void onStartupReady(PlayerActivityTv tv) {
        if (tv.getCategoriasListaReal().isEmpty()) return;
        int idx = tv.obterPosicaoCategoriaAtualNaLista();
        tv.liveListCategorias.setSelection(idx);
        tv.abrirCategoriaLiveNoPlayer(idx, tv.getListVisible(), false);
    }

    public static void onStartupFailed(PlayerActivityTv tv) {
        tv.toast("Erro ao carregar categorias");
    }
}
