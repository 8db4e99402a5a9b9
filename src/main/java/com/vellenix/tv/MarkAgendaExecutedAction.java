package com.vellenix.tv;

import D1.f_2;

import android.content.Context;

final class MarkAgendaExecutedAction extends Q1.c_2 implements P1.a_2 {
    MarkAgendaExecutedAction(Context context, long agId) {
        super(0);
        this.context = context;
        this.agId = agId;
    }

    final Context context;

    final long agId;

    @Override
    public Object invoke() {
        markExecuted();
        return f_2.c;
    }

    public final void markExecuted() {
        try {
            new IPTVRepo(context).marcarAgendamentoExecutado(agId);
        } catch (Exception ignored) {
        }
    }
}
