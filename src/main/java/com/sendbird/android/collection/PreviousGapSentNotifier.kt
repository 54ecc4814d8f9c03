/*
 * Reports the stored messages to the constructor's collection as updated with the message-sent
 * source; the argument of invoke is never read.
 */
package com.sendbird.android.collection

import com.sendbird.android.message.BaseMessage

internal class PreviousGapSentNotifier(
    private val collection: MessageCollection,
    private val upsertedToSentMessages: List<BaseMessage>
) : (MessageCollection) -> Unit {
    override fun invoke(it: MessageCollection) {
        collection.notifyMessagesUpdated(
            source = CollectionEventSource.EVENT_MESSAGE_SENT,
            messages = upsertedToSentMessages
        )
    }
}
