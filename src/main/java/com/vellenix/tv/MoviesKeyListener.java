/*
 * Forwards key events from MoviesActivity views to a handler chosen by kind: 0 goes to
 * onCategoryKey, 1 to onGridKey, and any other value to onSearchKey.
 */
package com.vellenix.tv;

import android.view.KeyEvent;
import android.view.View;

public final class MoviesKeyListener implements View.OnKeyListener {
    public final int kind;
    public final MoviesActivity activity;

    public MoviesKeyListener(MoviesActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (this.kind) {
            case 0:
                return MoviesActivity.onCategoryKey(this.activity, view, keyCode, event);
            case 1:
                return MoviesActivity.onGridKey(this.activity, view, keyCode, event);
            default:
                return MoviesActivity.onSearchKey(this.activity, view, keyCode, event);
        }
    }
}
