/*
 * Each call creates a single-thread executor whose worker is named live-load and runs at normal
 * priority. Its tasks therefore run one at a time, in order.
 */
package com.vellenix.tv

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

internal object LoadExecutorFactory : () -> ExecutorService {

    override fun invoke(): ExecutorService {
        val factory = ThreadFactory { r -> buildLoadThread(r) }
        return Executors.newSingleThreadExecutor(factory)
    }

    fun buildLoadThread(r: Runnable): Thread {
        val t = Thread(r, "live-load")
        t.priority = Thread.NORM_PRIORITY
        return t
    }
}
