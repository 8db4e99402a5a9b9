package com.vellenix.tv;

/**
 * Thread factory of PosterDiskCache's io executor (BackgroundThreadFactory selector 6).
 */
public final class PosterDiskCache$io$2 {

    private PosterDiskCache$io$2() {
    }

    public static Thread newPosterDiskThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "poster-disk-io");
        thread.setPriority(Thread.NORM_PRIORITY);
        return thread;
    }
}
