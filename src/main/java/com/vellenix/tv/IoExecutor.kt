/*
 * One lazily created background thread, named movies-io with normal priority, runs submitted tasks
 * one at a time in submission order.
 */
package com.vellenix.tv

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal val ioExecutor: ExecutorService by lazy {
    Executors.newSingleThreadExecutor { runnable -> createIoThread(runnable) }
}

fun createIoThread(runnable: Runnable): Thread =
    Thread(runnable, "movies-io").apply { priority = Thread.NORM_PRIORITY }
