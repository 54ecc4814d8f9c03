/*
 * Matches user messages whose poll id equals the given one. Any non-user message, or a user
 * message without a poll, never matches.
 */
package com.sendbird.android.collection

import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.UserMessage

internal class PollMessageFilter(
    private val pollId: Long
) : (BaseMessage) -> Boolean {
    override fun invoke(message: BaseMessage): Boolean {
        return (message as? UserMessage)?.poll?.id == pollId
    }
}
