package com.vellenix.tv;

/**
 * Thread rule of LiveActivity's ioLogosExecutor: one named thread "live-logos" at normal priority.
 */
final class LiveActivity$ioLogosExecutor$2 {

    private LiveActivity$ioLogosExecutor$2() {}

    static Thread a(Runnable runnable) {
        Thread t = new Thread(runnable, "live-logos");
        t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }
}
