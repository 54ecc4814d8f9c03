package com.sendbird.android.internal.message

import com.sendbird.android.message.BaseMessage

/**
 * Messages kept by their reqId and read in time order; safe to share between threads.
 */
internal class MessageList {
    /**
     * Keyed by reqId, so a message with an existing reqId replaces the old one, as when a pending
     * message comes back sent.
     */
    private val messages = HashMap<String, BaseMessage>()

    @Synchronized
    operator fun get(reqId: String) = messages[reqId]

    @Synchronized
    fun upsert(list: Collection<BaseMessage>) = list.forEach { messages[it.reqId] = it }

    /** Upserts [list], or removes its messages when [deleted]. */
    @Synchronized
    fun write(list: Collection<BaseMessage>, deleted: Boolean) =
        if (deleted) list.forEach { messages.remove(it.reqId) } else upsert(list)

    @Synchronized
    fun removeIf(filter: (BaseMessage) -> Boolean) = messages.values.removeIf { filter(it) }

    /**
     * Ties on createdAt go by messageId. The list is new, so callers can read it after the lock is
     * released.
     */
    @Synchronized
    fun copyToList() = messages.values.sortedWith(compareBy({ it.createdAt }, { it.messageId }))

    /** Up to [prevLimit] messages created before [ts] and up to [nextLimit] after it, oldest first. */
    fun around(ts: Long, prevLimit: Int, nextLimit: Int) = copyToList().let { all ->
        all.filter { it.createdAt < ts }.takeLast(prevLimit) + all.filter { it.createdAt > ts }.take(nextLimit)
    }
}
