/*
 * A channel with only a URL, built for OPEN channel requests.
 */
package com.sendbird.android.channel

class OpenChannel(url: String) : BaseChannel(url)
