/*
 * Context of channel-level collection events, carrying only their source.
 */
package com.sendbird.android.collection

data class GroupChannelContext(val collectionEventSource: CollectionEventSource)
