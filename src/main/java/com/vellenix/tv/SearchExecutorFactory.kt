/*
 * Each call creates a single-thread executor with a worker named live-search at normal priority.
 * Queued tasks run one at a time, in submission order.
 */
package com.vellenix.tv

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

internal object SearchExecutorFactory : () -> ExecutorService {

    override fun invoke(): ExecutorService {
        val factory = ThreadFactory { r -> buildSearchThread(r) }
        return Executors.newSingleThreadExecutor(factory)
    }

    fun buildSearchThread(r: Runnable): Thread {
        val t = Thread(r, "live-search")
        t.priority = Thread.NORM_PRIORITY
        return t
    }
}
