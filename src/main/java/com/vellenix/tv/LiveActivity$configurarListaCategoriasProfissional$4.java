package com.vellenix.tv;

/**
 * Step of LiveActivity's category list set-up that selects a category: first is its position, and
 * a second other than 0 moves the focus to its channels once they are shown.
 */
final class LiveActivity$configurarListaCategoriasProfissional$4 {

    private LiveActivity$configurarListaCategoriasProfissional$4() {}

    static void selectCategory(int first, LiveActivity activity, int second) {
        activity.abrirCategoria(first, true, second != 0);
    }
}
