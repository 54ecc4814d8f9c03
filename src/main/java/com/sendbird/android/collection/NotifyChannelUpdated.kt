/*
 * Tells a collection handler that a group channel changed. It passes the stored channel object and
 * a new group-channel context built from the stored event source on every call.
 */
package com.sendbird.android.collection

import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.handler.MessageCollectionHandler

internal class NotifyChannelUpdated(
    private val collectionEventSource: CollectionEventSource,
    private val channel: GroupChannel
) : (MessageCollectionHandler) -> Unit {
    override fun invoke(it: MessageCollectionHandler) {
        it.onChannelUpdated(
            GroupChannelContext(collectionEventSource),
            channel
        )
    }
}
