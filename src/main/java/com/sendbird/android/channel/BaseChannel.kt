/*
 * Common base of the channel classes, holding the channel's URL.
 */
package com.sendbird.android.channel

abstract class BaseChannel(val url: String)
