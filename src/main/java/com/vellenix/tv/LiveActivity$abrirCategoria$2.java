package com.vellenix.tv;

/**
 * Step of LiveActivity.abrirCategoria run once a category's channels are loaded.
 */
final class LiveActivity$abrirCategoria$2 {

    private LiveActivity$abrirCategoria$2() {}

    static void onCategoryLoaded(LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }
}
