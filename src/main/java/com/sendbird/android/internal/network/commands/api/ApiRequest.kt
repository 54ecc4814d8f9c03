package com.sendbird.android.internal.network.commands.api

import java.net.URLEncoder

/**
 * A GET request to the chat server; [url] is its path and query under the API host.
 */
internal interface ApiRequest {
    val url: String
    val isInternal: Boolean
}

/**
 * Form encoding: a space becomes "+", and "/" and "?" are escaped.
 */
internal val String.urlEncoded: String get() = URLEncoder.encode(this, Charsets.UTF_8)
