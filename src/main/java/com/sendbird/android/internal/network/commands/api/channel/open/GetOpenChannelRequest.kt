/*
 * Path of one open channel, with its URL escaped by URLEncoder, so a space becomes "+"; isInternal
 * is kept as given.
 */
package com.sendbird.android.internal.network.commands.api.channel.open

import com.sendbird.android.internal.network.commands.api.ApiRequest
import com.sendbird.android.internal.network.commands.api.urlEncoded

internal class GetOpenChannelRequest(channelUrl: String, override val isInternal: Boolean) : ApiRequest {
    override val url = "/v3/open_channels/${channelUrl.urlEncoded}"
}
