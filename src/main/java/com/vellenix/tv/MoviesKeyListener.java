package com.vellenix.tv;

import android.view.KeyEvent;
import android.view.View;

/**
 * Forwards a key event to MoviesActivity: kind 0 goes to the category list, 1 to the grid, and any
 * other value to search. The handler's result tells Android whether the key was consumed.
 */
public final class MoviesKeyListener implements View.OnKeyListener {
    public final int kind;
    public final MoviesActivity activity;

    public MoviesKeyListener(MoviesActivity moviesActivity, int i) {
        this.kind = i;
        this.activity = moviesActivity;
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        switch (this.kind) {
            case 0:
                return MoviesActivity.onCategoryKey(this.activity, view, i, keyEvent);
            case 1:
                return MoviesActivity.onGridKey(this.activity, view, i, keyEvent);
            default:
                return MoviesActivity.onSearchKey(this.activity, view, i, keyEvent);
        }
    }
}
