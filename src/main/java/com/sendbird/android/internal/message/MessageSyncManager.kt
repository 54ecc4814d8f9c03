/*
 * Schedules background message synchronization for group channels when the local cache is in use.
 * Requested syncs wait in a priority queue. A single consumer thread takes them one at a time,
 * reserves one or two API-call permits from a shared semaphore, and hands each sync to a worker
 * pool. Each worker releases its permits when it finishes. `start` must run before anything is
 * consumed, because the semaphore starts with zero permits. `stop` clears the queue, the executors
 * and the running-sync map, and a later `start` rebuilds them.
 */
package com.sendbird.android.internal.message

import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.log.PredefinedTag
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.utils.runOnThreadOption
import com.sendbird.android.utils.NamedExecutors
import java.util.Collections
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

internal class MessageSyncManager(
    private val context: SendbirdContext,
    private val channelManager: ChannelManager,
) {
    private val currentMaxApiCall = AtomicInteger(0)
    /**
     * Because the order is reversed, `take` returns the greatest sync by `MessageSync`'s own
     * ordering first. The initial capacity of 11 grows as needed.
     */
    private val syncQueue: BlockingQueue<MessageSync> = PriorityBlockingQueue<MessageSync>(11, Collections.reverseOrder())
    private var consumer = NamedExecutors.newSingleThreadExecutor("m-sym-cs")
    /**
     * Holds the thread that is running the consumer loop, so that `runFirst` can interrupt it
     * while it is blocked in `take` or `acquire`.
     */
    private var consumerThread = AtomicReference<Thread>()
    private var workerExecutor = NamedExecutors.newCachedThreadPool("m-sym-work")

    /**
     * Has zero permits until `start` replaces it with one sized to the limit. Until then, any
     * `tryAcquire` of a positive count fails.
     */
    private var semaApiCall = Semaphore(0)

    private val active = AtomicBoolean()
    /**
     * Keyed by channel URL. It holds only syncs that have been handed to a worker, not syncs still
     * waiting in the queue.
     */
    private val syncWorkerMap: ConcurrentHashMap<String, MessageSync> = ConcurrentHashMap()

    private val messageSyncLifecycleCallback = ConcurrentHashMap<String, MessageSyncLifecycleCallback>()

    /**
     * Registering under an existing identifier replaces the earlier callback.
     */
    fun addLifecycleCallback(identifier: String, callback: MessageSyncLifecycleCallback) {
        Logger.devt(PredefinedTag.MESSAGE_SYNC, "addLifecycleCallback: $identifier")
        messageSyncLifecycleCallback[identifier] = callback
    }

    fun removeLifecycleCallback(identifier: String) {
        Logger.devt(PredefinedTag.MESSAGE_SYNC, "removeLifecycleCallback: $identifier")
        messageSyncLifecycleCallback.remove(identifier)
    }

    @Synchronized
    fun runFirst(channel: GroupChannel) {
        // Channels that are super or that do not support message caching are never synced.
        if (!context.useLocalCache || !channel.isMessageCacheSupported || channel.isSuper) return
        Logger.devt(PredefinedTag.MESSAGE_SYNC, "runFirst : ${channel.url}")
        val sync = syncWorkerMap[channel.url]
        if (sync == null) {
            val newSync = MessageSync(context, channel, channelManager).apply { prioritize() }
            val requiredApiCall = getRequiredApiCall(channel)
            Logger.devt(
                PredefinedTag.MESSAGE_SYNC,
                "requiredApiCall: $requiredApiCall, available: ${semaApiCall.availablePermits()}"
            )
            // This only checks for free capacity; the permits are given back straight away.
            val acquired = semaApiCall.tryAcquire(requiredApiCall)
            Logger.devt(PredefinedTag.MESSAGE_SYNC, "acquired: $acquired")
            Logger.devt(PredefinedTag.MESSAGE_SYNC, "offer: $newSync")
            syncQueue.offer(newSync)
            // If the consumer was blocked, its catch block puts a fresh copy of the sync it held
            // back in the queue. The consumer then takes whichever sync ranks highest, which can
            // be the new prioritized one.
            consumerThread.get()?.interrupt()
            if (acquired) {
                semaApiCall.release(requiredApiCall)
            } else {
                Logger.devt(PredefinedTag.MESSAGE_SYNC, "not enough api call. removing other")
                val removeSync =
                    syncWorkerMap.values.minOrNull() // removing least priority running sync.
                if (removeSync != null) {
                    Logger.devt(
                        PredefinedTag.MESSAGE_SYNC,
                        "force dispose : $removeSync and add again"
                    )
                    removeSync.dispose()
                    syncQueue.offer(MessageSync.from(removeSync))
                }
            }
            restartIfNotRunning()
        } else {
            // A sync that is already running is raised in place instead of queuing a second one
            // for the same URL.
            sync.prioritize()
            Logger.devt(PredefinedTag.MESSAGE_SYNC, "already running : $sync")
        }
    }

    @Synchronized
    fun enqueueChannels(channels: Collection<GroupChannel>, fetchCount: Int = 100) {
        if (!context.useLocalCache) return
        if (channels.isEmpty()) return
        Logger.devt(PredefinedTag.MESSAGE_SYNC, "add ${channels.size} channels")
        channels.filter { !it.isSuper && it.isMessageCacheSupported }.forEach {
            // Each channel gets a new background sync carrying the fixed pair `1 to -1` and the
            // fetch count; it is queued with no prioritization.
            val messageSync = MessageSync(
                context,
                it,
                channelManager,
                1 to -1,
                fetchCount
            )
            syncQueue.offer(messageSync)
        }
        restartIfNotRunning()
    }

    fun dispose(channelUrls: Collection<String>) {
        if (channelUrls.isEmpty()) return
        Logger.devt(PredefinedTag.MESSAGE_SYNC, "dispose ${channelUrls.size} channels")
        channelUrls.forEach { channelUrl ->
            Logger.devt(PredefinedTag.MESSAGE_SYNC, "dispose $channelUrl")
            // Drops every queued sync for this URL first, so that a waiting copy cannot start
            // after the running one is disposed.
            syncQueue.removeAll { it.channel.url == channelUrl }

            val sync = syncWorkerMap[channelUrl] ?: return@forEach
            sync.dispose()
        }
    }

    fun start() {
        if (!context.useLocalCache || disabled) {
            stop()
            return
        }
        // The configured count is capped at `MAX_CONCURRENT_CALL_LIMIT`. For example, a configured
        // 6 becomes 4.
        val maxApiCallCount = minOf(context.connectionConfig.backSyncApiCallCount, MAX_CONCURRENT_CALL_LIMIT)
        start(maxApiCallCount)
    }

    @Synchronized
    fun start(maxApiCall: Int) {
        if (!context.useLocalCache) {
            stop()
            return
        }

        Logger.devt(PredefinedTag.MESSAGE_SYNC, "start synchronizer. maxApiCall: $maxApiCall")
        // Calling again with the current limit does nothing. Because `stop` resets the limit to 0,
        // any positive value passes this check after a stop.
        if (currentMaxApiCall.getAndSet(maxApiCall) == maxApiCall) {
            Logger.devt(PredefinedTag.MESSAGE_SYNC, "same number of workers")
            return
        }

        // Running syncs are queued again as fresh copies before their executors are shut down, so
        // their work is not lost.
        syncWorkerMap.values.forEach {
            syncQueue.offer(MessageSync.from(it))
        }

        // reset properties
        consumer.shutdownNow()
        workerExecutor.shutdownNow()
        syncWorkerMap.clear()

        val currentMaxApiCall = this.currentMaxApiCall.get()
        // A limit of 0 or less behaves like `stop`.
        if (currentMaxApiCall <= 0) {
            stop()
            return
        }
        this.semaApiCall = Semaphore(currentMaxApiCall)
        this.consumer = NamedExecutors.newSingleThreadExecutor("m-sym-cs")
        this.workerExecutor = NamedExecutors.newCachedThreadPool("m-sym-work")
        startConsumer(consumer)
    }

    @Synchronized
    private fun restartIfNotRunning() {
        Logger.devt(
            PredefinedTag.MESSAGE_SYNC,
            "active: ${active.get()}, enabled: ${consumer.isEnabled}"
        )
        // `active` is cleared only by `stop`, so this calls `start` with the current limit only
        // when the manager has not been stopped but its consumer is no longer enabled.
        if (active.get() && !consumer.isEnabled) {
            start(currentMaxApiCall.get())
        }
    }

    fun stop() {
        Logger.devt(PredefinedTag.MESSAGE_SYNC, "disposing message syncmanager")
        // Clearing `active` keeps `restartIfNotRunning`, which the exiting consumer calls, from
        // bringing the manager back up.
        active.compareAndSet(true, false)
        currentMaxApiCall.set(0)
        consumer.shutdownNow()
        workerExecutor.shutdownNow()
        syncWorkerMap.clear()
        syncQueue.clear()
    }

    private fun startConsumer(consumer: ExecutorService) {
        if (!context.useLocalCache) return
        Logger.devt(
            PredefinedTag.MESSAGE_SYNC,
            "createConsumer. max permit : ${semaApiCall.availablePermits()}"
        )
        active.set(true)
        consumer.submit {
            consumerThread.set(Thread.currentThread())
            while (consumer.isEnabled) {
                var messageSync: MessageSync? = null
                try {
                    messageSync = syncQueue.take()
                    Logger.devt(
                        PredefinedTag.MESSAGE_SYNC,
                        "consumer take $messageSync, queueSize: ${syncQueue.size}"
                    )
                    val sync = syncWorkerMap[messageSync.channel.url]
                    // A sync whose channel already has a live worker is dropped here, not queued
                    // again.
                    if (sync != null && sync.isLive) {
                        Logger.devt(PredefinedTag.MESSAGE_SYNC, "already running : $messageSync")
                        continue
                    }
                    var apiCallCount: Int
                    getRequiredApiCall(messageSync.channel).apply {
                        // The required count is capped at the current limit. For example, a
                        // channel needing 2 under a limit of 1 waits for a single permit.
                        coerceAtMost(currentMaxApiCall.get())
                            .also {
                                Logger.devt(
                                    PredefinedTag.MESSAGE_SYNC,
                                    "requiredApiCall: $it"
                                )
                            }.also {
                                if (it == 1) {
                                    semaApiCall.acquire(it)
                                    apiCallCount = 1
                                } else {
                                    // A sync that asks for 2 takes both permits if they are free
                                    // right away; otherwise it blocks for just 1. For example,
                                    // with a limit of 4 and 1 permit free, it runs with 1.
                                    if (semaApiCall.tryAcquire(it)) {
                                        apiCallCount = it
                                    } else {
                                        semaApiCall.acquire(1)
                                        apiCallCount = 1
                                    }
                                }
                            }
                    }
                    Logger.devt(PredefinedTag.MESSAGE_SYNC, "api call count acquired : $apiCallCount")
                    startWorker(messageSync, apiCallCount)
                } catch (e: Exception) {
                    // An interrupt or other failure while taking or acquiring puts a fresh copy of
                    // the sync back, so it is retried.
                    messageSync?.let { syncQueue.offer(MessageSync.from(it)) }
                    Logger.devt(
                        PredefinedTag.MESSAGE_SYNC,
                        "consumer interrupted. messageSync: $messageSync"
                    )
                }
            }
            Logger.devt(PredefinedTag.MESSAGE_SYNC, "consumer enabled: ${consumer.isEnabled}")
            // This clears the reference only if it still points to this thread, so a newer
            // consumer's thread is never cleared.
            consumerThread.compareAndSet(Thread.currentThread(), null)
            restartIfNotRunning()
        }
    }

    private fun startWorker(messageSync: MessageSync, apiCallCount: Int) {
        Logger.devt(PredefinedTag.MESSAGE_SYNC, "apiCallCount: $apiCallCount")
        syncWorkerMap[messageSync.channel.url] = messageSync
        // The semaphore is captured now, so a worker outliving a restart returns its permits to
        // the semaphore it took them from, not to the replacement.
        val semaphore = semaApiCall
        workerExecutor.submit {
            Logger.devt(PredefinedTag.MESSAGE_SYNC, "starting worker $messageSync")
            // Every registered callback hears `started` before the sync runs, and `finished`
            // afterwards. `finished` carries the exception, or null when `run` completed normally.
            messageSyncLifecycleCallback.forEach {
                it.value.runOnThreadOption { callback ->
                    callback.started(messageSync.channel)
                }
            }
            var err: Exception? = null
            try {
                Logger.devt(PredefinedTag.MESSAGE_SYNC, "start for $messageSync")
                messageSync.run(apiCallCount)
                Logger.devt(PredefinedTag.MESSAGE_SYNC, "run done for $messageSync")
            } catch (e: Exception) {
                err = e
                Logger.devt(PredefinedTag.MESSAGE_SYNC, "interrupted $messageSync")
            } finally {
                messageSync.dispose()
                // The two-argument `remove` deletes the entry only if it still maps to this
                // instance, so a newer sync for the same URL stays.
                syncWorkerMap.remove(messageSync.channel.url, messageSync)
                semaphore.release(apiCallCount)
            }
            messageSyncLifecycleCallback.forEach {
                it.value.runOnThreadOption { callback ->
                    callback.finished(messageSync.channel, err)
                }
            }
        }
    }

    private fun getRequiredApiCall(channel: GroupChannel): Int {
        Logger.devt(PredefinedTag.MESSAGE_SYNC, "getting required apicall for ${channel.url}")
        val messageChunk = channel.messageChunk
        // One call is enough when there is no chunk, when syncing older messages is done, or when
        // the chunk's latest timestamp equals the last message's creation time. For example, with
        // `latestTs` 100, a last message created at 150 and `prevSyncDone` false, two calls are
        // needed.
        return if (messageChunk == null || messageChunk.prevSyncDone ||
            (messageChunk.latestTs == channel.lastMessage?.createdAt)
        ) {
            1
        } else {
            2
        }
    }

    interface MessageSyncLifecycleCallback {
        fun started(channel: GroupChannel)
        fun finished(channel: GroupChannel, exception: Exception?)
    }

    companion object {
        /**
         * The upper bound applied to the configured back-sync call count in `start()`.
         */
        private const val MAX_CONCURRENT_CALL_LIMIT = 4

        /**
         * When set, `start()` stops the manager instead of starting it.
         */
        @JvmStatic
        internal var disabled = false
    }
}
