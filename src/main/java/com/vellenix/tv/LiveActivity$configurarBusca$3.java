package com.vellenix.tv;

/**
 * Step of LiveActivity's search set-up that applies a query.
 */
final class LiveActivity$configurarBusca$3 {

    private LiveActivity$configurarBusca$3() {}

    static void applySearch(LiveActivity activity, String query) {
        throw new UnsupportedOperationException("TODO");
    }
}
