/*
 * Runnable that carries a MoviesActivity and a position. Kind 0 removes the long-pressed item at
 * that position, and any other kind loads categories from the database, passing the position
 * along.
 */
package com.vellenix.tv;

public final class MoviesIndexRunnable implements Runnable {
    public final int kind;
    public final MoviesActivity activity;
    public final int position;

    public MoviesIndexRunnable(MoviesActivity activity, int position, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MoviesActivity.removeLongPressItem(activity, position);
                return;
            default:
                MoviesActivity.runLoadCategoriesFromDb(activity, position);
                return;
        }
    }
}
