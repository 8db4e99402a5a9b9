/*
 * Applies movie metadata in a JSONObject to a MovieDetailsActivity. Kinds 0 and 1 use the
 * iniciarMetaRapido helpers for cached and fetched data, and every other kind uses
 * MovieDetailsActivity.applyFetchedMeta. Each task forwards the same position, activity and
 * payload unchanged.
 */
package com.vellenix.tv;

import org.json.JSONObject;

/**
 * One class for many Runnables, the task chosen by kind.
 * kind: 0=MovieDetailsActivity$iniciarMetaRapido$1 1=MovieDetailsActivity$iniciarMetaRapido$1 2=MovieDetailsActivity
 */
public final class MovieDetailsRunnable implements Runnable {

    public final int kind;
    public final int position;
    public final MovieDetailsActivity detailsActivity;
    public final JSONObject payload;

    /**
     * The parameters come in the order position, activity, payload, kind. Both ints can be swapped
     * without a compiler error, which would run the wrong task.
     */
    public MovieDetailsRunnable(int position, MovieDetailsActivity detailsActivity, JSONObject payload, int kind) {
        this.kind = kind;
        this.position = position;
        this.detailsActivity = detailsActivity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MovieDetailsActivity$iniciarMetaRapido$1.applyCachedMeta(this.position, this.detailsActivity, this.payload);
                return;
            case 1:
                MovieDetailsActivity$iniciarMetaRapido$1.applyFetchedMeta(this.position, this.detailsActivity, this.payload);
                return;
            default:
                // Any kind other than 0 or 1 ends up here, including kinds not listed.
                MovieDetailsActivity.applyFetchedMeta(this.position, this.detailsActivity, this.payload);
                return;
        }
    }
}
