package com.vellenix.tv;

/**
 * Thread rule of LiveActivity's ioLoadExecutor: one named thread "live-load" at normal priority.
 */
final class LiveActivity$ioLoadExecutor$2 {

    private LiveActivity$ioLoadExecutor$2() {}

    static Thread a(Runnable runnable) {
        Thread t = new Thread(runnable, "live-load");
        t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }
}
