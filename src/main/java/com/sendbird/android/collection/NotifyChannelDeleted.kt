/*
 * Tells a collection handler that a channel was deleted. Only the channel URL is passed, because a
 * deleted channel has no object to hand over.
 */
package com.sendbird.android.collection

import com.sendbird.android.handler.MessageCollectionHandler

internal class NotifyChannelDeleted(
    private val collectionEventSource: CollectionEventSource,
    private val channelUrl: String
) : (MessageCollectionHandler) -> Unit {
    override fun invoke(it: MessageCollectionHandler) {
        // A new group-channel context is built from the stored event source on every call.
        it.onChannelDeleted(
            GroupChannelContext(collectionEventSource),
            channelUrl
        )
    }
}
