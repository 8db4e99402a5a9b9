/*
 * Supplies a new single-thread executor whose worker is named "kids-io" at normal priority, so
 * submitted tasks run one at a time in order.
 */
package com.vellenix.tv

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object KidsContentActivityIoExecutor : Function0<ExecutorService> {
    fun createThread(runnable: Runnable): Thread {
        val t = Thread(runnable, "kids-io")
        t.priority =
            Thread.NORM_PRIORITY
        return t
    }

    override fun invoke(): ExecutorService {
        return Executors.newSingleThreadExecutor {
            createThread(it) }
    }
}
