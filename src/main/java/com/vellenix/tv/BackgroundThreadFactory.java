package com.vellenix.tv;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory shared by several executors. The selector picks whose thread-creation rule
 * applies.
 */
public final class BackgroundThreadFactory implements ThreadFactory {
    public final int selector;

    public BackgroundThreadFactory(int selector) {
        this.selector = selector;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        switch (this.selector) {
            case 0:
                return KidsContentActivityIoExecutor.INSTANCE.createThread(runnable);
            case 1:
                return LiveActivity$ioLoadExecutor$2.a(runnable);
            case 2:
                return LiveActivity$ioLogosExecutor$2.a(runnable);
            case 3:
                return LiveActivity$ioPreloadExecutor$2.a(runnable);
            case 4:
                return LiveActivity$ioSearchExecutor$2.a(runnable);
            case 5:
                return MoviesActivity$ioExecutor$2.a(runnable);
            case 6:
                return PosterDiskCache$io$2.a(runnable);
            case 7:
                return SeriesActivity$ioExecutor$2.a(runnable);
            case 8:
                return SeriesPosterAdapter.newPosterThread(runnable);
            // Any selector outside 0 to 8 gets the prefetch thread. A new executor needs its own
            // case before default.
            default:
                return SeriesPosterAdapter.newPrefetchThread(runnable);
        }
    }
}
