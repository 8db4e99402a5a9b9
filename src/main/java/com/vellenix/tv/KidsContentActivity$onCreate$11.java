package com.vellenix.tv;

/**
 * The kids category list's debounced selection step (ActivityActionRunnable action 1).
 */
public final class KidsContentActivity$onCreate$11 {

    private KidsContentActivity$onCreate$11() {
    }

    public static void selectCategory(KidsContentActivity activity, int position) {
        activity.selecionarCategoria(position, false);
    }
}
