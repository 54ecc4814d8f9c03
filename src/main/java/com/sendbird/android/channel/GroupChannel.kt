package com.sendbird.android.channel

import com.google.gson.JsonObject
import com.sendbird.android.internal.message.MessageChunk
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.UserMessage
import com.sendbird.android.user.MemberState

class GroupChannel(url: String) : BaseChannel(url) {
    var isSuper = false
        private set
    var isMessageCacheSupported = true
        private set
    var myMemberState = MemberState.NONE
        private set
    var lastMessage: BaseMessage? = null
        private set

    /** Set while the cached channel may be behind the server. */
    internal var isDirty = false

    /** What the background sync has put in the local cache. */
    internal var messageChunk: MessageChunk? = null

    /** Takes the server's channel JSON in place. */
    internal fun update(obj: JsonObject) {
        // Every key must be present. A missing one throws instead of keeping the old value.
        isSuper = obj["is_super"].asBoolean
        isMessageCacheSupported = !obj["is_ephemeral"].asBoolean
        // An unknown member_state value throws IllegalArgumentException.
        myMemberState = MemberState.valueOf(obj["member_state"].asString.uppercase())
        // A missing or non-object last_message clears lastMessage to null.
        lastMessage = obj["last_message"]?.takeIf { it.isJsonObject }?.let { UserMessage.from(it.asJsonObject) }
    }
}
