/*
 * Receiver for a collection's live changes: message adds, updates and deletes with their context,
 * channel updates and deletions, and huge gaps. MessageCollection calls it for its own changes,
 * and also for changes that other open collections of the channel write to the local cache.
 */
package com.sendbird.android.handler

import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.collection.GroupChannelContext
import com.sendbird.android.collection.MessageContext
import com.sendbird.android.message.BaseMessage

/**
 * Events of a MessageCollection; each has an empty default, so an app overrides what it needs.
 */
interface MessageCollectionHandler {
    fun onMessagesAdded(context: MessageContext, channel: GroupChannel, messages: List<BaseMessage>) {}
    fun onMessagesUpdated(context: MessageContext, channel: GroupChannel, messages: List<BaseMessage>) {}
    fun onMessagesDeleted(context: MessageContext, channel: GroupChannel, messages: List<BaseMessage>) {}
    fun onChannelUpdated(context: GroupChannelContext, channel: GroupChannel) {}
    fun onChannelDeleted(context: GroupChannelContext, channelUrl: String) {}
    fun onHugeGapDetected() {}
}
