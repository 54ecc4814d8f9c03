package com.sendbird.android.internal.channel

import com.google.gson.JsonObject
import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.channel.OpenChannel
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.message.MessageSyncManager
import com.sendbird.android.internal.network.RequestQueue
import com.sendbird.android.internal.network.commands.api.ApiRequest
import com.sendbird.android.internal.network.commands.api.channel.group.GetGroupChannelRequest
import com.sendbird.android.internal.network.commands.api.channel.open.GetOpenChannelRequest
import com.sendbird.android.internal.network.commands.api.message.GetMessageListRequest
import com.sendbird.android.internal.utils.Response
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.UserMessage
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Channels from the server and the local cache; starts the background message sync.
 */
class ChannelManager(internal val context: SendbirdContext) {
    internal val requestQueue = RequestQueue(context)
    internal val channelCacheManager = ChannelCacheManager()
    internal val channelLock: Lock = ReentrantLock()
    /**
     * The sync starts as soon as the manager is built.
     */
    internal val messageSyncManager = MessageSyncManager(context, this).apply { start() }

    /**
     * The cached channel, else the one the server gives; a group channel's messages are then synced
     * in the background. Blocks; throws the server's error as a SendbirdException.
     */
    fun getChannel(channelType: ChannelType, channelUrl: String): BaseChannel {
        // A cached channel is returned without asking the server, even if it is dirty.
        val channel = channelCacheManager.getChannelFromCache(channelUrl) ?: run {
            val request = when (channelType) {
                ChannelType.OPEN -> GetOpenChannelRequest(channelUrl, false)
                ChannelType.GROUP -> GetGroupChannelRequest(channelUrl, false)
            }
            val obj = request(request)
            // The lock makes lookup, create and upsert one step, so one URL keeps one cached
            // object.
            channelLock.withLock { createOrUpdateChannel(channelType, obj, true) }
        }
        // Every call queues the group channel for sync, cached or not.
        if (channel is GroupChannel) messageSyncManager.enqueueChannels(listOf(channel))
        return channel
    }

    /**
     * Builds the channel from the server's JSON, updating the one cached under its URL in place;
     * [upsertToCache] also keeps it in the cache.
     */
    internal fun createOrUpdateChannel(channelType: ChannelType, obj: JsonObject, upsertToCache: Boolean): BaseChannel {
        val url = obj["channel_url"].asString
        // Updating the cached object in place keeps the channel that collections hold current.
        val channel = channelCacheManager.getChannelFromCache(url) ?: when (channelType) {
            ChannelType.OPEN -> OpenChannel(url)
            ChannelType.GROUP -> GroupChannel(url)
        }
        (channel as? GroupChannel)?.update(obj)
        return if (upsertToCache) channelCacheManager.upsertChannel(channel, true) else channel
    }

    /** Sends [request] and gives the answer, or throws its SendbirdException. */
    internal fun request(request: ApiRequest): JsonObject = when (val response = requestQueue.send(request).get()) {
        is Response.Success -> response.value
        is Response.Failure -> throw response.e
    }

    /** The server's messages around [ts], oldest first. */
    internal fun getMessages(channelUrl: String, ts: Long, prevLimit: Int, nextLimit: Int): List<BaseMessage> =
        request(GetMessageListRequest(channelUrl, ts, prevLimit, nextLimit))["messages"].asJsonArray
            .map { UserMessage.from(it.asJsonObject) }
}
