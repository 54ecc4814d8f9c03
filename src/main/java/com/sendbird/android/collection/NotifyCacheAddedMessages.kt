/*
 * Holds a prepared message context and a list of messages added from the cache, and passes them,
 * with the collection's channel, to any collection handler it is applied to.
 */
package com.sendbird.android.collection

import com.sendbird.android.handler.MessageCollectionHandler
import com.sendbird.android.message.BaseMessage

internal class NotifyCacheAddedMessages(
    private val messageContext: MessageContext,
    private val collection: MessageCollection,
    private val addedMessages: List<BaseMessage>
) : (MessageCollectionHandler) -> Unit {
    override fun invoke(it: MessageCollectionHandler) {
        // The channel is read from the collection at call time rather than being captured when
        // this object is built.
        it.onMessagesAdded(
            messageContext,
            collection.channel,
            addedMessages
        )
    }
}
