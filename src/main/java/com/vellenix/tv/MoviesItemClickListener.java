package com.vellenix.tv;

import android.view.View;
import android.widget.AdapterView;

public final class MoviesItemClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final MoviesActivity activity;

    public MoviesItemClickListener(MoviesActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        switch (this.kind) {
            case 0:
                MoviesActivity.onCategoryItemClick(this.activity, adapterView, view, i, j);
                return;
            default:
                MoviesActivity.onMovieItemClick(this.activity, adapterView, view, i, j);
                return;
        }
    }
}
