/*
 * Each call creates a single-thread executor whose one worker thread is named live-logos and runs
 * at normal priority. Submitted tasks therefore run one at a time.
 */
package com.vellenix.tv

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

internal object LogosExecutorFactory : () -> ExecutorService {

    override fun invoke(): ExecutorService {
        val factory = ThreadFactory { r -> buildLogosThread(r) }
        return Executors.newSingleThreadExecutor(factory)
    }

    fun buildLogosThread(r: Runnable): Thread {
        val t = Thread(r, "live-logos")
        t.priority = Thread.NORM_PRIORITY
        return t
    }
}
