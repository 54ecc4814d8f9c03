package com.sendbird.android.collection

import await
import com.sendbird.android.CollectionFixture
import com.sendbird.android.channel.ChannelType
import java.util.concurrent.LinkedBlockingQueue
import kotlin.test.Test
import kotlin.test.assertEquals

class CollectionChangesTest : CollectionFixture(5) {
    /**
     * Fetching "c" again is what these tests rely on to bring the server's changes to the open
     * collections.
     */
    private fun syncAgain() = manager.getChannel(ChannelType.GROUP, "c")

    @Test
    fun channelIsRefreshedAfterEachSync() {
        collection(pageSize = 3)
        assertEquals("channel updated (CHANNEL_CHANGELOG): c, member state JOINED", events.await("channel"))

        // A member state of "none" is expected to read as the channel being deleted, the same as
        // its removal below.
        server.setMemberState("c", "none")
        syncAgain()
        assertEquals("channel deleted (CHANNEL_CHANGELOG): c", events.await("channel"))

        server.removeChannel("c")
        syncAgain()
        assertEquals("channel deleted (CHANNEL_CHANGELOG): c", events.await("channel"))
    }

    @Test
    fun changelogsUpdateAndDeleteHeldMessages() {
        server.addMessage("c", "r", parentId = sent[2].id)
        val withPoll = server.addMessage("c", "q", pollTitle = "Q1")
        collection(pageSize = 10)
        events.await("channel updated")

        // Only m3 is edited, yet r, its reply, is expected to show the new parent text, and q
        // comes through the stub's updated_polls.
        server.editMessage(sent[2].id, "m3!")
        server.editPoll(withPoll.id, "Q2")
        server.deleteMessage(sent[0].id)
        syncAgain()
        assertEquals(
            "messages updated (MESSAGE_CHANGELOG, SUCCEEDED): m3!, r (reply to 'm3!'), q [poll: Q2]",
            events.await("messages updated")
        )
        assertEquals("messages deleted (MESSAGE_CHANGELOG, SUCCEEDED): m1", events.await("messages deleted"))
    }

    @Test
    fun messagesSyncedAfterTheLatestAreAddedUpToAPage() {
        // With a page of 3, the two messages added below are expected as added, and the four after
        // them as a huge gap.
        collection(pageSize = 3)
        events.await("channel updated")

        (6..7).forEach { server.addMessage("c", "m$it") }
        syncAgain()
        assertEquals("messages added (MESSAGE_FILL, SUCCEEDED): m6, m7", events.await("messages added"))

        (8..11).forEach { server.addMessage("c", "m$it") }
        syncAgain()
        events.await("huge gap detected")
    }

    @Test
    fun whatOneCollectionReportsReachesTheOtherThroughTheCache() {
        val other = LinkedBlockingQueue<String>()
        collection(pageSize = 5, to = other)
        other.await("channel updated")

        (6..10).forEach { server.addMessage("c", "m$it") }
        // Only this collection loads, yet its fill of m6 and m7 is expected word for word on the
        // first collection's queue as well.
        collection(pageSize = 3)
        val reported = events.await("messages added")
        assertEquals("messages added (MESSAGE_FILL, SUCCEEDED): m6, m7", reported)
        assertEquals(reported, other.await("messages added"))
    }
}
