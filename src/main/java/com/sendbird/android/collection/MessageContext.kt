/*
 * Context of message events: the source and the first reported message's sending status.
 */
package com.sendbird.android.collection

import com.sendbird.android.message.SendingStatus

data class MessageContext(val collectionEventSource: CollectionEventSource, val messagesSendingStatus: SendingStatus)
