/*
 * Creates a single-thread executor, so submitted I/O tasks run one at a time in submission order;
 * newIoThread builds a normal-priority thread named series-io.
 */
package com.vellenix.tv

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object IoExecutorProvider : () -> ExecutorService {
    override fun invoke(): ExecutorService = Executors.newSingleThreadExecutor(
        BackgroundThreadFactory(7)
    )

    fun newIoThread(r: Runnable): Thread =
        Thread(r, "series-io").apply { priority = Thread.NORM_PRIORITY }
}
