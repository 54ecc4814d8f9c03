/*
 * What caused a collection event; handlers read it from event contexts.
 */
package com.sendbird.android.collection

enum class CollectionEventSource {
    EVENT_MESSAGE_SENT,
    CHANNEL_CHANGELOG,
    MESSAGE_CHANGELOG,
    LOCAL_MESSAGE_PENDING_CREATED,
    MESSAGE_FILL
}
