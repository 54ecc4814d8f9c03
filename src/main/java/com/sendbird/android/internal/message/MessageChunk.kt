package com.sendbird.android.internal.message

import com.sendbird.android.message.BaseMessage

/**
 * The span of a channel's messages that the background sync has put in the local cache.
 */
internal class MessageChunk {
    /**
     * Starts empty, with oldestTs above and latestTs below any real time, so the first extend sets
     * both.
     */
    @Volatile
    var oldestTs = Long.MAX_VALUE
        private set

    @Volatile
    var latestTs = 0L
        private set

    /** Set once the sync has reached the channel's first message. */
    @Volatile
    var prevSyncDone = false

    /**
     * Both bounds move together. An empty list leaves them as they were.
     */
    @Synchronized
    fun extend(messages: List<BaseMessage>) = messages.forEach {
        oldestTs = minOf(oldestTs, it.createdAt)
        latestTs = maxOf(latestTs, it.createdAt)
    }
}
