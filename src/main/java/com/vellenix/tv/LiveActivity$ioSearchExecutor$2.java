package com.vellenix.tv;

/**
 * Thread rule of LiveActivity's ioSearchExecutor: one named thread "live-search" at normal priority.
 */
final class LiveActivity$ioSearchExecutor$2 {

    private LiveActivity$ioSearchExecutor$2() {}

    static Thread a(Runnable runnable) {
        Thread t = new Thread(runnable, "live-search");
        t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }
}
