package com.vellenix.tv;

/**
 * Thread rule of SeriesActivity's single IO executor (BackgroundThreadFactory selector 7).
 */
public final class SeriesActivity$ioExecutor$2 {

    private SeriesActivity$ioExecutor$2() {
    }

    public static Thread a(Runnable runnable) {
        Thread t = new Thread(runnable, "series-io");
        t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }
}
