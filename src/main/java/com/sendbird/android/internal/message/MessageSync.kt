package com.sendbird.android.internal.message

import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.main.SendbirdContext
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService

/**
 * One background sync of a channel's messages into the local cache: [pages] is the number of
 * older and newer pages of [fetchCount] messages a run takes, -1 for no limit.
 */
internal class MessageSync(
    private val context: SendbirdContext,
    val channel: GroupChannel,
    private val manager: ChannelManager,
    private val pages: Pair<Int, Int> = 1 to -1,
    private val fetchCount: Int = 100
) : Comparable<MessageSync> {
    /**
     * Volatile so that a dispose from another thread is seen by the loop in sync before it takes
     * its next page.
     */
    @Volatile
    private var disposed = false

    /** A higher priority runs first; [prioritize] sets the newest highest. */
    @Volatile
    private var priority = 0L

    val isLive get() = !disposed

    fun prioritize() {
        priority = System.nanoTime()
    }

    /** Stops the run before its next page. */
    fun dispose() {
        disposed = true
    }

    /**
     * Lower priority sorts first. A later prioritize call gives a larger nanoTime and so sorts
     * after earlier ones.
     */
    override fun compareTo(other: MessageSync) = priority.compareTo(other.priority)

    /**
     * Takes the older pages, then the newer ones; with two API calls both directions run at once.
     */
    fun run(apiCallCount: Int) {
        // Locked on the channel so that two syncs of one channel share one chunk and don't each
        // make their own.
        val chunk = synchronized(channel) { channel.messageChunk ?: MessageChunk().also { channel.messageChunk = it } }
        if (apiCallCount >= 2) {
            // The older pages load on the common pool while this thread takes the newer ones. Both
            // extend the same chunk at once.
            val previous = CompletableFuture.runAsync { sync(chunk, true, pages.first) }
            sync(chunk, false, pages.second)
            // Waits so run returns only when both directions are done. A failure in the older
            // pages comes back wrapped in an ExecutionException.
            previous.get()
        } else {
            sync(chunk, true, pages.first)
            sync(chunk, false, pages.second)
        }
    }

    private fun sync(chunk: MessageChunk, backward: Boolean, limit: Int) {
        var count = 0
        // The loop stops when disposed, when the oldest end was already reached going back, or
        // after limit pages. With a negative limit, count is never raised. Limit 0 takes no page,
        // and limit 1 takes one.
        while (!disposed && !(backward && chunk.prevSyncDone) && (limit < 0 || count++ < limit)) {
            val page = if (backward) {
                manager.getMessages(channel.url, chunk.oldestTs, fetchCount, 0)
            } else {
                manager.getMessages(channel.url, chunk.latestTs, 0, fetchCount)
            }
            // Messages reach the cache before the chunk's bounds move to cover them.
            manager.channelCacheManager.messagesOf(channel.url).upsert(page)
            chunk.extend(page)
            // A short page marks the end. Only the older end is kept, since newer messages can
            // still arrive.
            if (page.size < fetchCount) {
                if (backward) chunk.prevSyncDone = true
                return
            }
        }
    }

    companion object {
        /** A fresh copy of [sync], its priority included. */
        fun from(sync: MessageSync) = with(sync) {
            // The priority is copied so the fresh sync keeps its place in the order.
            MessageSync(context, channel, manager, pages, fetchCount).also { it.priority = priority }
        }
    }
}

/** True until the executor is shut down. */
internal val ExecutorService.isEnabled get() = !isShutdown
