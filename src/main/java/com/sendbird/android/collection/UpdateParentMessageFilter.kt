/*
 * A predicate that keeps only the messages whose parent message id equals the message id of the
 * stored parent message.
 */
package com.sendbird.android.collection

import com.sendbird.android.message.BaseMessage

internal class UpdateParentMessageFilter(
    private val parentMessage: BaseMessage
) : (BaseMessage) -> Boolean {
    override fun invoke(it: BaseMessage): Boolean {
        return it.parentMessageId == parentMessage.messageId
    }
}
