package com.vellenix.tv;

import android.app.Activity;

import java.util.List;

/**
 * Delivers a first page or a search result list to MoviesActivity or KidsContentActivity, chosen
 * by kind.
 */
public final class KidsListRunnable implements Runnable {
    public final int kind;
    public final int sourceId;
    public final Activity activity;
    public final String query;
    public final List items;
    public final int index;

    /**
     * Kind is the last parameter here, and index comes before list. Kinds 0 and 1 need this
     * constructor. Kind 2 or higher casts the MoviesActivity to KidsContentActivity and throws in
     * run.
     */
    public KidsListRunnable(int i, MoviesActivity moviesActivity, String str, int i2, List list, int i3) {
        this.kind = i3;
        this.sourceId = i;
        this.activity = moviesActivity;
        this.query = str;
        this.index = i2;
        this.items = list;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                int i = this.index;
                List list = this.items;
                MoviesActivity.applyCategoryFirstPage(this.sourceId, (MoviesActivity) this.activity, this.query, i, list);
                return;
            case 1:
                int i2 = this.index;
                List list2 = this.items;
                MoviesActivity.applySearchFirstPage(this.sourceId, (MoviesActivity) this.activity, this.query, i2, list2);
                return;
            default:
                List list3 = this.items;
                int i3 = this.index;
                KidsContentActivity.applySearchResults(this.sourceId, (KidsContentActivity) this.activity, this.query, list3, i3);
                return;
        }
    }

    public KidsListRunnable(int i, KidsContentActivity kidsContentActivity, String str, List list, int i2) {
        this.kind = 2;
        this.sourceId = i;
        this.activity = kidsContentActivity;
        this.query = str;
        this.items = list;
        this.index = i2;
    }
}
