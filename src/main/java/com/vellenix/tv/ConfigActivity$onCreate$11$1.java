/*
 * Holds the activity and, when invoked, calls its abrirDialogDefinirPin with no arguments.
 */
package com.vellenix.tv;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ConfigActivity$onCreate$11$1 extends Lambda implements Function0 {
    final ConfigActivity configActivity$onCreate$11;

    @Override
    public Object invoke() {
        // invokeUnit does the work, and invoke returns Unit.INSTANCE so this object can be passed
        // wherever a Function0 is expected.
        invokeUnit();
        return Unit.INSTANCE;
    }

    public final void invokeUnit() {
        configActivity$onCreate$11.abrirDialogDefinirPin();
    }

    public ConfigActivity$onCreate$11$1(ConfigActivity configActivity) {
        super(0);
        configActivity$onCreate$11 = configActivity;
    }
}
