package com.sendbird.android.internal.message

import com.sendbird.android.awaitSync
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.main.SendbirdContext
import stubs.StandInChatServer
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MessageSyncTest {
    private val server = StandInChatServer().apply { addGroupChannel("c") }
    private val sent = (1..5).map { server.addMessage("c", "m$it") }

    @AfterTest
    fun stop() = server.close()

    private fun ChannelManager.cachedTexts() = channelCacheManager.messagesOf("c").copyToList().map { it.message }

    @Test
    fun fetchedGroupChannelHasItsMessagesSyncedIntoTheLocalCache() {
        val manager = ChannelManager(SendbirdContext(server.baseUrl))
        lateinit var channel: GroupChannel
        manager.awaitSync("c") { channel = manager.getChannel(ChannelType.GROUP, "c") as GroupChannel }

        assertEquals(listOf("m1", "m2", "m3", "m4", "m5"), manager.cachedTexts())
        val chunk = channel.messageChunk!!
        assertEquals(sent.first().createdAt, chunk.oldestTs)
        assertEquals(sent.last().createdAt, chunk.latestTs)
        assertTrue(chunk.prevSyncDone)
    }

    @Test
    fun unknownChannelFailsWithServerCode() {
        val manager = ChannelManager(SendbirdContext(server.baseUrl))
        val e = assertFailsWith<SendbirdException> { manager.getChannel(ChannelType.GROUP, "missing") }
        assertEquals(400201, e.code)
    }

    @Test
    fun nothingIsSyncedWithoutLocalCache() {
        val manager = ChannelManager(SendbirdContext(server.baseUrl, useLocalCache = false))
        val channel = manager.getChannel(ChannelType.GROUP, "c") as GroupChannel
        Thread.sleep(300)
        assertEquals(emptyList(), manager.cachedTexts())
        assertNull(channel.messageChunk)
    }

    @Test
    fun runTakesAtMostThePagesOfItsPair() {
        val manager = ChannelManager(SendbirdContext(server.baseUrl, useLocalCache = false))
        val channel = manager.getChannel(ChannelType.GROUP, "c") as GroupChannel

        MessageSync(manager.context, channel, manager, 1 to 0, fetchCount = 2).run(1)
        assertEquals(listOf("m4", "m5"), manager.cachedTexts())
        assertFalse(channel.messageChunk!!.prevSyncDone)

        server.addMessage("c", "m6")
        MessageSync(manager.context, channel, manager, -1 to 1, fetchCount = 2).run(2)
        assertEquals(listOf("m1", "m2", "m3", "m4", "m5", "m6"), manager.cachedTexts())
        assertTrue(channel.messageChunk!!.prevSyncDone)
    }
}
