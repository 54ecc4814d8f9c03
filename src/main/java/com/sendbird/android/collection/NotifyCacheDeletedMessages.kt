/*
 * Holds a prepared message context and a list of messages deleted from the cache. When applied to
 * a collection handler, it forwards them together with the collection's current channel.
 */
package com.sendbird.android.collection

import com.sendbird.android.handler.MessageCollectionHandler
import com.sendbird.android.message.BaseMessage

internal class NotifyCacheDeletedMessages(
    private val messageContext: MessageContext,
    private val collection: MessageCollection,
    private val deletedMessages: List<BaseMessage>
) : (MessageCollectionHandler) -> Unit {
    override fun invoke(it: MessageCollectionHandler) {
        it.onMessagesDeleted(
            messageContext,
            collection.channel,
            deletedMessages
        )
    }
}
