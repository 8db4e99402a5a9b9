package com.vellenix.tv;

/**
 * Thread factory of MoviesActivity's io executor (BackgroundThreadFactory selector 5).
 */
public final class MoviesActivity$ioExecutor$2 {

    private MoviesActivity$ioExecutor$2() {
    }

    public static Thread a(Runnable runnable) {
        Thread thread = new Thread(runnable, "movies-io");
        thread.setPriority(Thread.NORM_PRIORITY);
        return thread;
    }
}
