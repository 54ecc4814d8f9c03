/*
 * A text message that may reply to a parent and carry a poll. Its companion's from builds a sent
 * message from server JSON: a missing parent id gives 0, a missing parent_message_info or poll
 * gives null, and the status stays SUCCEEDED. The poll is read through the shared gson, and the
 * poll and parent text can later be replaced inside the SDK.
 */
package com.sendbird.android.message

import com.google.gson.JsonObject
import com.sendbird.android.internal.serializer.getAs
import com.sendbird.android.poll.Poll

class UserMessage(
    messageId: Long,
    reqId: String,
    message: String,
    createdAt: Long,
    parentMessageId: Long = 0,
    parentMessageText: String? = null,
    sendingStatus: SendingStatus = SendingStatus.SUCCEEDED,
    poll: Poll? = null
) : BaseMessage(messageId, reqId, message, createdAt, parentMessageId, parentMessageText, sendingStatus) {
    var poll = poll
        internal set

    internal companion object {
        /** Builds a sent message from the server's JSON. */
        fun from(obj: JsonObject) = UserMessage(
            obj["message_id"].asLong,
            obj["req_id"].asString,
            obj["message"].asString,
            obj["created_at"].asLong,
            obj["parent_message_id"]?.asLong ?: 0,
            obj["parent_message_info"]?.asJsonObject?.get("message")?.asString,
            poll = obj["poll"]?.getAs<Poll>()
        )
    }
}
