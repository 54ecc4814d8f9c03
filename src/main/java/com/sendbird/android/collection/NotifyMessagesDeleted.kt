/*
 * Reports deleted messages to a collection handler, along with the collection's channel and a
 * context built from the stored event source.
 */
package com.sendbird.android.collection

import com.sendbird.android.handler.MessageCollectionHandler
import com.sendbird.android.message.BaseMessage

internal class NotifyMessagesDeleted(
    private val collectionEventSource: CollectionEventSource,
    private val messages: List<BaseMessage>,
    private val collection: MessageCollection
) : (MessageCollectionHandler) -> Unit {
    override fun invoke(it: MessageCollectionHandler) {
        // Only the first message's sending status goes into the context, and an empty list fails
        // on the index access. A mixed batch is therefore labelled with the status of its first
        // element.
        it.onMessagesDeleted(
            MessageContext(collectionEventSource, messages[0].sendingStatus),
            collection.channel,
            messages
        )
    }
}
