/*
 * Sends a click on a HomeActivity view to one of HomeActivity's static screen-opening helpers,
 * passing the owner activity and the clicked view.
 */
package com.vellenix.tv;

import android.view.View;

/**
 * One class for many HomeActivity OnClickListeners, the handler chosen by kind.
 */
public final class HomeClickListener implements View.OnClickListener {

    /**
     * Values 0 to 7 pick a named handler. Every other value runs startPaymentActivity.
     */
    public final int kind;
    /**
     * The listener keeps a strong reference to the activity for as long as the view holds the
     * listener.
     */
    public final HomeActivity owner;

    public HomeClickListener(HomeActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // The kind is fixed at construction, so each view gets its own instance with its own kind.
        switch (kind) {
            case 0:
                HomeActivity.openDoramasBrowse(this.owner, view);
                return;
            case 1:
                HomeActivity.startLiveActivity(this.owner, view);
                return;
            case 2:
                HomeActivity.startMoviesActivity(this.owner, view);
                return;
            case 3:
                HomeActivity.startSeriesActivity(this.owner, view);
                return;
            case 4:
                HomeActivity.openAnimesBrowse(this.owner, view);
                return;
            case 5:
                HomeActivity.startKidsActivity(this.owner, view);
                return;
            case 6:
                HomeActivity.startRecordingsActivity(this.owner, view);
                return;
            case 7:
                HomeActivity.startEpgViewerActivity(this.owner, view);
                return;
            // Passing a kind the switch does not list, such as 8 or -1, does not fail; it reaches
            // this branch.
            default:
                HomeActivity.startPaymentActivity(this.owner, view);
                return;
        }
    }
}
