package com.vellenix.tv;

/**
 * Thread rule of LiveActivity's ioPreloadExecutor: one named thread "live-preload" at normal priority.
 */
final class LiveActivity$ioPreloadExecutor$2 {

    private LiveActivity$ioPreloadExecutor$2() {}

    static Thread a(Runnable runnable) {
        Thread t = new Thread(runnable, "live-preload");
        t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }
}
