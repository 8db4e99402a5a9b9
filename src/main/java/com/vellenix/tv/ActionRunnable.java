/*
 * Packs a kind code, an int and two objects into one Runnable whose run() hands them to one of
 * nine static methods on the Kids, Live, Movies, player and poster-adapter classes. The
 * constructors fix the values once. run() picks the call by kind and casts target and payload to
 * the types that call takes, so a kind paired with objects of other types fails with
 * ClassCastException only when run() is reached.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class ActionRunnable implements Runnable {
    /**
     * Picks the branch in run(); 8 and every value outside 0 to 7 fall to the default branch.
     */
    public final int kind;
    public final int number;
    public final Object target;
    public final Object payload;

    /**
     * Serves kinds whose payload is a String or an ArrayList, since both are Serializable; for
     * example, kind 2 with an ArrayList goes to LiveActivity.runCategoryListUpdate.
     */
    public ActionRunnable(int number, Activity activity, Serializable serializable, int kind) {
        this.kind = kind;
        this.number = number;
        this.target = activity;
        this.payload = serializable;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                KidsContentActivity.searchTodosInBackground((KidsContentActivity) this.target, (String) this.payload, this.number);
                return;
            case 1:
                LiveActivity.runWithTextAndIndex((LiveActivity) this.target, (String) this.payload, this.number);
                return;
            case 2:
                LiveActivity.runCategoryListUpdate(this.number, (LiveActivity) this.target, (ArrayList) this.payload);
                return;
            case 3:
                MoviePosterAdapter.runFetchPosterFromTmdb((String) this.payload, (MoviePosterAdapter) this.target, this.number);
                return;
            case 4:
                // Kinds 4 and 8 hold the list in target and the adapter in payload, the reverse of
                // the poster-loading kinds 3 and 7.
                MoviePosterAdapter.runWarmMemoryCache((List) this.target, this.number, (MoviePosterAdapter) this.payload);
                return;
            case 5:
                MoviesActivity.applyLoadedCategories(this.number, (MoviesActivity) this.target, (ArrayList) this.payload);
                return;
            case 6:
                PlayerActivityTv.showLoadingCenterWithText(this.number, (PlayerActivityTv) this.target, (String) this.payload);
                return;
            case 7:
                SeriesPosterAdapter.runLoadPoster((SeriesPosterAdapter) this.target, (String) this.payload, this.number);
                return;
            // Kind 8, and any kind not matched above, warms the series adapter's memory cache,
            // with target cast to the list.
            default:
                SeriesPosterAdapter.runWarmMemoryCache((List) this.target, this.number, (SeriesPosterAdapter) this.payload);
                return;
        }
    }

    public ActionRunnable(Object target, String payload, int number, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.number = number;
    }

    /**
     * Shortcut that always sets kind 3, the TMDB poster fetch for a movie adapter.
     */
    public ActionRunnable(String payload, MoviePosterAdapter target, int number) {
        this.kind = 3;
        this.payload = payload;
        this.target = target;
        this.number = number;
    }

    /**
     * Puts the list in target and the adapter in payload, matching the casts that kinds 4 and 8
     * make in run().
     */
    public ActionRunnable(List list, int number, BaseAdapter adapter, int kind) {
        this.kind = kind;
        this.target = list;
        this.number = number;
        this.payload = adapter;
    }
}
