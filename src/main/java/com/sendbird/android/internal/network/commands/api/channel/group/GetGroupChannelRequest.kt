/*
 * Path of one group channel, with its URL escaped by URLEncoder, so a space becomes "+";
 * isInternal is kept as given.
 */
package com.sendbird.android.internal.network.commands.api.channel.group

import com.sendbird.android.internal.network.commands.api.ApiRequest
import com.sendbird.android.internal.network.commands.api.urlEncoded

internal class GetGroupChannelRequest(channelUrl: String, override val isInternal: Boolean) : ApiRequest {
    override val url = "/v3/group_channels/${channelUrl.urlEncoded}"
}
