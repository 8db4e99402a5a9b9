/*
 * Holds the activity and, when invoked, calls its mostrarSecao with "adulto".
 */
package com.vellenix.tv;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ConfigActivity$onCreate$3$1 extends Lambda implements Function0 {
    final ConfigActivity configActivity$onCreate$3;

    @Override
    public Object invoke() {
        // The call runs in invokeUnit, and invoke returns Unit.INSTANCE because Function0 must
        // produce a value.
        invokeUnit();
        return Unit.INSTANCE;
    }

    public final void invokeUnit() {
        configActivity$onCreate$3.mostrarSecao("adulto");
    }

    public ConfigActivity$onCreate$3$1(ConfigActivity configActivity) {
        super(0);
        configActivity$onCreate$3 = configActivity;
    }
}
