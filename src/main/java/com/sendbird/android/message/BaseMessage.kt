package com.sendbird.android.message

/**
 * A message of a channel. Messages are told apart by [reqId], which a pending message keeps once
 * it is sent.
 */
abstract class BaseMessage(
    val messageId: Long,
    val reqId: String,
    val message: String,
    val createdAt: Long,
    val parentMessageId: Long,
    parentMessageText: String?,
    val sendingStatus: SendingStatus
) {
    /** The text of the parent message, for a reply. */
    var parentMessageText = parentMessageText
        /**
         * Callers can only read it. SDK code updates it, for instance when the parent message's
         * text changes.
         */
        internal set
}
