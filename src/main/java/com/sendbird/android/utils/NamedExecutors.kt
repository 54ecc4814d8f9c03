package com.sendbird.android.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Executors whose threads are named after the executor, and are daemons so a program can end.
 */
internal object NamedExecutors {
    fun newSingleThreadExecutor(name: String): ExecutorService = Executors.newSingleThreadExecutor(threads(name))

    fun newCachedThreadPool(name: String): ExecutorService = Executors.newCachedThreadPool(threads(name))

    private fun threads(name: String): ThreadFactory {
        // One counter per factory, so each executor numbers its own threads from 1: "name-1",
        // "name-2".
        val count = AtomicInteger()
        // Daemon threads don't keep the JVM alive after main ends.
        return ThreadFactory { Thread(it, "$name-${count.incrementAndGet()}").apply { isDaemon = true } }
    }
}
