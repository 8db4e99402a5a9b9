package com.vellenix.tv;

/**
 * Results of deleting one schedule from the "meus agendamentos" list.
 */
public final class PlayerActivityTv$abrirListaMeusAgendamentos$deleteItem$1 {

    public static void onDeleteSuccess(PlayerActivityTv tv) {
        tv.toast("Agendamento removido");
    }

    public static void onDeleteFailure(PlayerActivityTv tv) {
        tv.toast("Erro ao remover agendamento");
    }
}
