/*
 * Each call creates a new single-thread executor, so search tasks given to it run one after
 * another.
 */
package com.vellenix.tv

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object SearchExecutorLive : () -> ExecutorService {
    override fun invoke(): ExecutorService {
        return Executors.newSingleThreadExecutor()
    }
}
