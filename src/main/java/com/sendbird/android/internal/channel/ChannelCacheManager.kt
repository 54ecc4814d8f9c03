package com.sendbird.android.internal.channel

import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.collection.MessageCollection
import com.sendbird.android.internal.message.MessageList
import com.sendbird.android.message.BaseMessage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The local cache, in memory: channels by URL, each channel's messages, and the open collections.
 */
internal class ChannelCacheManager {
    private val channels = ConcurrentHashMap<String, BaseChannel>()
    /**
     * Written from each collection's worker, hence the concurrent maps.
     */
    private val messages = ConcurrentHashMap<String, MessageList>()
    /**
     * Copy-on-write, so onMessagesChanged can iterate while collections are added or removed.
     */
    private val collections = CopyOnWriteArrayList<MessageCollection>()

    fun getChannelFromCache(channelUrl: String): BaseChannel? = channels[channelUrl]

    /** Keeps [channel] under its URL; a channel [fetchedFromServer] is no longer dirty. */
    fun upsertChannel(channel: BaseChannel, fetchedFromServer: Boolean): BaseChannel {
        // Only a server fetch clears isDirty.
        if (fetchedFromServer && channel is GroupChannel) channel.isDirty = false
        channels[channel.url] = channel
        return channel
    }

    /**
     * Creates the list on first use, so callers never get null.
     */
    fun messagesOf(channelUrl: String): MessageList = messages.computeIfAbsent(channelUrl) { MessageList() }

    fun addCollection(collection: MessageCollection) = collections.add(collection)

    fun removeCollection(collection: MessageCollection) = collections.remove(collection)

    /**
     * Writes the messages that [from] reported, then hands them to each other open collection of
     * its channel through [deliver].
     */
    fun onMessagesChanged(
        from: MessageCollection,
        changed: List<BaseMessage>,
        deleted: Boolean,
        deliver: (MessageCollection) -> Unit
    ) {
        // Written before delivery, so other collections' picks see the cache already changed.
        messagesOf(from.channel.url).write(changed, deleted)
        // Skips the reporting collection, which already applied the change, and collections of
        // other channels.
        collections.filter { it !== from && it.channel.url == from.channel.url }.forEach(deliver)
    }
}
