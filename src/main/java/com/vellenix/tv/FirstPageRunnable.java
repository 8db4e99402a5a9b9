package com.vellenix.tv;

import android.app.Activity;

import java.util.List;

/**
 * Delivers a first page or a search result list to MoviesActivity or KidsContentActivity, chosen
 * by kind.
 */
public final class FirstPageRunnable implements Runnable {
    public final int kind;
    public final int token;
    public final Activity activity;
    public final String query;
    public final List items;
    public final int total;

    /**
     * Kind is the last parameter here, and total comes before list. Kinds 0 and 1 need this
     * constructor. Kind 2 or higher casts the MoviesActivity to KidsContentActivity and throws in
     * run.
     */
    public FirstPageRunnable(int token, MoviesActivity moviesActivity, String query, int total, List list, int kind) {
        this.kind = kind;
        this.token = token;
        this.activity = moviesActivity;
        this.query = query;
        this.total = total;
        this.items = list;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MoviesActivity.applyCategoryFirstPage(this.token, (MoviesActivity) this.activity, this.query, this.total, this.items);
                return;
            case 1:
                MoviesActivity.applySearchFirstPage(this.token, (MoviesActivity) this.activity, this.query, this.total, this.items);
                return;
            default:
                KidsContentActivity.applySearchResults(this.token, (KidsContentActivity) this.activity, this.query, this.items, this.total);
                return;
        }
    }

    public FirstPageRunnable(int token, KidsContentActivity kidsContentActivity, String query, List list, int total) {
        this.kind = 2;
        this.token = token;
        this.activity = kidsContentActivity;
        this.query = query;
        this.items = list;
        this.total = total;
    }
}
