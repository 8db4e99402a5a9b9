/*
 * Holds the activity and, when invoked, calls its abrirBloqueioCategoriasSomenteDoTipo with
 * "movie".
 */
package com.vellenix.tv;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ConfigActivity$onCreate$8$1 extends Lambda implements Function0 {
    final ConfigActivity configActivity;

    @Override
    public Object invoke() {
        // invoke returns Unit.INSTANCE after the call, which is the result Function0 callers
        // expect.
        invokeUnit();
        return Unit.INSTANCE;
    }

    public final void invokeUnit() {
        configActivity.abrirBloqueioCategoriasSomenteDoTipo("movie");
    }

    public ConfigActivity$onCreate$8$1(ConfigActivity activity) {
        super(0);
        configActivity = activity;
    }
}
