package com.vellenix.tv;

/**
 * The kids search field's debounced step (KidsContentTask action 1).
 */
public final class KidsContentActivity$onCreate$9 {

    private KidsContentActivity$onCreate$9() {
    }

    public static void applySearch(KidsContentActivity activity, String query) {
        activity.aplicarBusca(query);
    }
}
