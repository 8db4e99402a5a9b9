/*
 * Each call creates a single-thread executor with a worker named live-preload at normal priority.
 * Queued tasks run one at a time, in submission order.
 */
package com.vellenix.tv

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

internal object PreloadExecutorFactory : () -> ExecutorService {

    override fun invoke(): ExecutorService {
        val factory = ThreadFactory { r -> buildPreloadThread(r) }
        return Executors.newSingleThreadExecutor(factory)
    }

    fun buildPreloadThread(r: Runnable): Thread {
        val t = Thread(r, "live-preload")
        t.priority = Thread.NORM_PRIORITY
        return t
    }
}
