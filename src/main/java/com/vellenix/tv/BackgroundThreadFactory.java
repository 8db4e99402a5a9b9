/*
 * Gives several executors their threads from one ThreadFactory class. The selector, fixed at
 * construction, decides which builder creates each thread.
 */
package com.vellenix.tv;

import java.util.concurrent.ThreadFactory;

public final class BackgroundThreadFactory implements ThreadFactory {
    /**
     * This stays the same for the life of the factory, so every thread an executor asks for comes
     * from the same builder.
     */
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
                return LoadExecutorFactory.INSTANCE.buildLoadThread(runnable);
            case 2:
                return LogosExecutorFactory.INSTANCE.buildLogosThread(runnable);
            case 3:
                return PreloadExecutorFactory.INSTANCE.buildPreloadThread(runnable);
            case 4:
                return SearchExecutorFactory.INSTANCE.buildSearchThread(runnable);
            case 5:
                return IoExecutorKt.createIoThread(runnable);
            case 6:
                return PosterDiskCache$io$2.newPosterDiskThread(runnable);
            case 7:
                return IoExecutorProvider.INSTANCE.newIoThread(runnable);
            case 8:
                return SeriesPosterAdapter.newPosterThread(runnable);
            // Selectors 9 and above, and negative ones, land here and build prefetch threads. A
            // new builder therefore needs its own case before default.
            default:
                return SeriesPosterAdapter.newPrefetchThread(runnable);
        }
    }
}
