package com.sendbird.android.internal.network.commands.api.message

import com.sendbird.android.internal.network.commands.api.ApiRequest
import com.sendbird.android.internal.network.commands.api.urlEncoded

/**
 * Up to [prevLimit] messages created before [messageTs] and up to [nextLimit] after it, oldest first.
 */
internal class GetMessageListRequest(
    channelUrl: String,
    messageTs: Long,
    prevLimit: Int,
    nextLimit: Int,
    override val isInternal: Boolean = true
) : ApiRequest {
    /**
     * Only the channel URL is escaped, since the timestamp and limits are numbers. Both limits are
     * always sent, even when one is 0.
     */
    override val url = "/v3/group_channels/${channelUrl.urlEncoded}/messages" +
        "?message_ts=$messageTs&prev_limit=$prevLimit&next_limit=$nextLimit"
}
