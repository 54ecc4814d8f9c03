package com.sendbird.android.internal.network.commands.api.message

import com.sendbird.android.internal.network.commands.api.ApiRequest
import com.sendbird.android.internal.network.commands.api.urlEncoded

/**
 * The messages edited and deleted, and the polls edited, after [changeTs].
 */
internal class GetMessageChangeLogsRequest(
    channelUrl: String,
    changeTs: Long,
    override val isInternal: Boolean = true
) : ApiRequest {
    /**
     * Only the channel URL needs escaping. changeTs is a Long, so it holds only digits and a sign.
     */
    override val url = "/v3/group_channels/${channelUrl.urlEncoded}/messages/changelogs?change_ts=$changeTs"
}
