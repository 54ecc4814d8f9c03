/*
 * Reports a single child message to the collection given at construction as a one-element added
 * list, tagged with the pending-created local source.
 */
package com.sendbird.android.collection

import com.sendbird.android.message.BaseMessage

internal class ChildMessageAddedNotifier(
    private val collection: MessageCollection,
    private val childMessage: BaseMessage
) : (MessageCollection) -> Unit {
    override fun invoke(it: MessageCollection) {
        collection.notifyMessagesAdded(
            source = CollectionEventSource.LOCAL_MESSAGE_PENDING_CREATED,
            messages = listOf(childMessage)
        )
    }
}
