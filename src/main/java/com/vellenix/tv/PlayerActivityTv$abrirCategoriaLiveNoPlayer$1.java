package com.vellenix.tv;

import java.util.List;

/**
 * Applies a loaded live category to the player's channel list.
 */
public final class PlayerActivityTv$abrirCategoriaLiveNoPlayer$1 {

    /**
     * Selects the channel on screen in the list (else the first), marks the category, then moves
     * focus to the channels (after a category click) or keeps it in the list (focarLista). With
     * autoPlay and nothing playing, the selected channel plays.
     */
    public static void showCategory(PlayerActivityTv tv, int position, boolean focarLista, boolean autoPlay) {
        List<LiveItem> lista = tv.getCanaisListaLive();
        int idx = -1;
        for (int i = 0; i < lista.size() && idx < 0; i++) {
            if (lista.get(i).getUrl().trim().equals(tv.getCanalUrlAtual().trim())) idx = i;
        }
        for (int i = 0; i < lista.size() && idx < 0; i++) {
            if (lista.get(i).getNome().equalsIgnoreCase(tv.getCanalNomeAtual())) idx = i;
        }
        if (idx < 0) idx = 0;
        tv.setLastChannelPosLive(idx);
        PlayerActivityTv.highlightItemAt(position, tv);
        if (lista.isEmpty()) return;
        tv.liveListCanais.setSelection(idx);
        if (tv.getFocarCanaisAposCarregar()) {
            tv.setFocarCanaisAposCarregar(false);
            tv.getHandler().post(new PlayerTvRunnable(idx, tv, 0));
        } else if (focarLista) {
            tv.garantirFocoNaListaAberta(true);
        }
        if (autoPlay && tv.getCanalUrlAtual().trim().isEmpty()) tv.tocarItem(lista.get(idx));
    }
}
