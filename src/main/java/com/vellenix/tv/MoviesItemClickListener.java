/*
 * One click listener type serving two MoviesActivity lists: kind 0 forwards to
 * onCategoryItemClick, and any other kind to onMovieItemClick. The adapter view, clicked view,
 * position and id are passed through unchanged.
 */
package com.vellenix.tv;

import android.view.View;
import android.widget.AdapterView;

public final class MoviesItemClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final MoviesActivity activity;

    public MoviesItemClickListener(MoviesActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        switch (this.kind) {
            case 0:
                MoviesActivity.onCategoryItemClick(this.activity, adapterView, view, position, id);
                return;
            default:
                MoviesActivity.onMovieItemClick(this.activity, adapterView, view, position, id);
                return;
        }
    }
}
