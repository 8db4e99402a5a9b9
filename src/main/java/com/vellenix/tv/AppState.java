/*
 * Holds the name of the last screen shown, for the whole process, starting as "home". Because the
 * field is volatile, a write on one thread is seen by reads on other threads.
 */
package com.vellenix.tv;

import kotlin.jvm.internal.Intrinsics;

public final class AppState {

    public static final AppState INSTANCE = new AppState();
    private static volatile String ultimaTela = "home";

    private AppState() {
    }

    public final String getUltimaTela() {
        return ultimaTela;
    }

    public final void setUltimaTela(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        ultimaTela = str;
    }
}
