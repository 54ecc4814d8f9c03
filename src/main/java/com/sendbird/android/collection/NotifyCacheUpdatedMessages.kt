/*
 * Holds a prepared message context and a list of messages updated in the cache. When applied to a
 * collection handler, it forwards them together with the collection's current channel.
 */
package com.sendbird.android.collection

import com.sendbird.android.handler.MessageCollectionHandler
import com.sendbird.android.message.BaseMessage

internal class NotifyCacheUpdatedMessages(
    private val messageContext: MessageContext,
    private val collection: MessageCollection,
    private val updatedMessages: List<BaseMessage>
) : (MessageCollectionHandler) -> Unit {
    override fun invoke(it: MessageCollectionHandler) {
        it.onMessagesUpdated(
            messageContext,
            collection.channel,
            updatedMessages
        )
    }
}
