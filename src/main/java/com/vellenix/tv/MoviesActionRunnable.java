package com.vellenix.tv;

public final class MoviesActionRunnable implements Runnable {
    public final int kind;
    public final MoviesActivity activity;

    public MoviesActionRunnable(MoviesActivity moviesActivity, int i) {
        this.kind = i;
        this.activity = moviesActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MoviesActivity.runPostedTask0(this.activity);
                return;
            case 1:
                MoviesActivity.runPostedTask1(this.activity);
                return;
            case 2:
                MoviesActivity.runPostedTask2(this.activity);
                return;
            case 3:
                MoviesActivity.runPostedTask3(this.activity);
                return;
            case 4:
                MoviesActivity.runPostedTask4(this.activity);
                return;
            case 5:
                MoviesActivity.runPostedTask5(this.activity);
                return;
            case 6:
                MoviesActivity.runPostedTask6(this.activity);
                return;
            case 7:
                MoviesActivity.runPostedTask7(this.activity);
                return;
            case 8:
                MoviesActivity.runPostedTask8(this.activity);
                return;
            default:
                MoviesActivity.runPostedTask9(this.activity);
                return;
        }
    }
}
