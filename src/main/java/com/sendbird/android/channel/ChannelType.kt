/*
 * The two channel kinds, which select the request and class built.
 */
package com.sendbird.android.channel

enum class ChannelType { OPEN, GROUP }
