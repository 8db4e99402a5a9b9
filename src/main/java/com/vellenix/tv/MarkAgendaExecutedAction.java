/*
 * Function object that EPGAlarmReceiver runs on a new thread to mark a schedule entry as executed
 * in IPTVRepo, by its id. invoke delegates to markExecuted, which swallows any exception from the
 * repository so the thread ends quietly.
 */
package com.vellenix.tv;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MarkAgendaExecutedAction extends Lambda<Unit> implements Function0<Unit> {
    MarkAgendaExecutedAction(Context context, long agId) {
        super(0);
        this.context = context;
        this.agId = agId;
    }

    final Context context;

    final long agId;

    @Override
    public Unit invoke() {
        markExecuted();
        return Unit.INSTANCE;
    }

    public final void markExecuted() {
        try {
            new IPTVRepo(context).marcarAgendamentoExecutado(agId);
        } catch (Exception ignored) {
        }
    }
}
