package com.vellenix.tv;

/**
 * Step of LiveActivity's category list set-up that selects a category.
 */
final class LiveActivity$configurarListaCategoriasProfissional$4 {

    private LiveActivity$configurarListaCategoriasProfissional$4() {}

    static void selectCategory(int first, LiveActivity activity, int second) {
        throw new UnsupportedOperationException("TODO");
    }
}
