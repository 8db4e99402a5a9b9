package com.vellenix.tv;

/**
 * Step of LiveActivity's search set-up that applies a query: OK on the search field searches now,
 * even the query already shown, and an emptied field goes back to the open category.
 */
final class LiveActivity$configurarBusca$3 {

    private LiveActivity$configurarBusca$3() {}

    static void applySearch(LiveActivity activity, String query) {
        LiveActivity.applySearch(activity, query, 1, true);
    }
}
