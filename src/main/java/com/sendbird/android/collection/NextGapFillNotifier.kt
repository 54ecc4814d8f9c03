/*
 * Sends the stored messages to the constructor's collection as added, tagged with the message-fill
 * source; the collection passed to invoke is unused.
 */
package com.sendbird.android.collection

import com.sendbird.android.message.BaseMessage

internal class NextGapFillNotifier(
    private val collection: MessageCollection,
    private val localExcludedMessages: List<BaseMessage>
) : (MessageCollection) -> Unit {
    override fun invoke(it: MessageCollection) {
        collection.notifyMessagesAdded(
            source = CollectionEventSource.MESSAGE_FILL,
            messages = localExcludedMessages
        )
    }
}
