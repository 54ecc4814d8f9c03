/*
 * Refreshes the collection's channel and then tells the collection whether it was updated or
 * deleted. A clean cached group channel is accepted without a network call. Otherwise the channel
 * is fetched by its type, and under the manager's channel lock the response becomes a channel
 * object that is upserted into the cache. When the fetch fails, a cached group channel is kept as
 * a fallback if caching is allowed. A caught SendbirdException ends the run, and only two error
 * codes lead to a deletion event. After a refresh that does not throw, the member state of the
 * collection's own channel picks the deleted or the updated event.
 */
package com.sendbird.android.collection

import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.exception.SendbirdInvalidArgumentsException
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.network.commands.api.channel.group.GetGroupChannelRequest
import com.sendbird.android.internal.network.commands.api.channel.open.GetOpenChannelRequest
import com.sendbird.android.internal.utils.Response
import com.sendbird.android.user.MemberState
import kotlin.concurrent.withLock

class ChannelRefreshAction(
    private val manager: ChannelManager,
    private val channelType: ChannelType,
    private val isInternal: Boolean,
    private val channelUrl: String,
    private val allowCache: Boolean,
    private val collection: MessageCollection
) : () -> Unit {
    override fun invoke() {
        try {
            // An empty URL is rejected before any cache lookup or request is made.
            if (channelUrl.isEmpty()) {
                val e = SendbirdInvalidArgumentsException("channelUrl shouldn't be empty.")
                Logger.w(e.message)
                throw e
            }
            // Read once up front because the same cached value decides the shortcut and also
            // serves as the fallback when the fetch fails.
            val cachedChannel = manager.channelCacheManager.getChannelFromCache(channelUrl)

            // a clean cached group channel is used as is, otherwise the channel is fetched from remote
            if (allowCache && cachedChannel is GroupChannel && !cachedChannel.isDirty) {
                Logger.dev("fetching channel from cache: ${cachedChannel.url}")
            } else {
                val channelRequest = when (channelType) {
                    ChannelType.OPEN -> GetOpenChannelRequest(channelUrl, isInternal)
                    ChannelType.GROUP -> GetGroupChannelRequest(channelUrl, isInternal)
                }
                Logger.dev("fetching channel from api: $channelUrl")
                // Waits for the queued request to finish before branching on success or failure.
                when (val response = manager.requestQueue.send(channelRequest).get()) {
                    is Response.Success -> {
                        Logger.dev("return from remote")
                        // Creating or updating the channel and upserting it into the cache happen
                        // under one lock, so other holders of the lock cannot interleave with
                        // these two steps.
                        manager.channelLock.withLock {
                            try {
                                val createdChannel = manager.createOrUpdateChannel(channelType, response.value, false)
                                manager.channelCacheManager.upsertChannel(
                                    createdChannel,
                                    true
                                ) as GroupChannel
                            } catch (e: Exception) {
                                // Non-Sendbird exceptions are wrapped so that the outer catch
                                // handles them like a failed request.
                                throw if (e is SendbirdException) e else SendbirdException(e)
                            }
                        }
                    }
                    is Response.Failure -> {
                        // remote failed. return dirty cache if exists
                        if (!allowCache || cachedChannel !is GroupChannel) {
                            throw response.e
                        }
                        Logger.dev("remote failed. return dirty cache ${cachedChannel.url}")
                    }
                }
            }
        } catch (e: SendbirdException) {
            Logger.dev(">> MessageCollection::checkChanges(). e: ${e.code}")
            // Only these two codes produce a deletion event; any other caught SendbirdException
            // ends the refresh with no event at all.
            if (e.code == 400108 || e.code == 400201) {
                collection.notifyChannelDeleted(
                    source = CollectionEventSource.CHANNEL_CHANGELOG,
                    channelUrl = collection.channel.url
                )
            }
            return
        }

        // Reached after a cache hit, a successful fetch, or a fallback to a dirty cached channel;
        // a member state of NONE is reported as a deletion instead of an update.
        if (collection.channel.myMemberState == MemberState.NONE) {
            collection.notifyChannelDeleted(
                source = CollectionEventSource.CHANNEL_CHANGELOG,
                channelUrl = collection.channel.url
            )
        } else {
            collection.notifyChannelUpdated(
                source = CollectionEventSource.CHANNEL_CHANGELOG,
                channel = collection.channel
            )
        }
    }
}
