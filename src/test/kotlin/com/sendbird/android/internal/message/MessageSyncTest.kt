/*
 * Tests the background sync of a group channel's messages into the local cache, through
 * ChannelManager and by running MessageSync directly. holdingSyncs records started and finished
 * events and can hold each sync start on a latch taken in queue order, so a test sees how many
 * syncs run at once and which one ends.
 */
package com.sendbird.android.internal.message

import await
import com.sendbird.android.awaitSync
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.main.SendbirdContext
import stubs.StandInChatServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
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

    private val events = LinkedBlockingQueue<String>()

    /** Latches that the next sync starts take, one each, and wait on until they are opened. */
    private val holds = LinkedBlockingQueue<CountDownLatch>()

    private fun ChannelManager.holdingSyncs() = apply {
        messageSyncManager.addLifecycleCallback("hold", object : MessageSyncManager.MessageSyncLifecycleCallback {
            override fun started(channel: GroupChannel) {
                events.add("started ${channel.url}")
                // A start with no latch left goes on at once; interrupts are swallowed, so a held
                // start ends only when its latch opens.
                val hold = holds.poll() ?: return
                while (true) try { return hold.await() } catch (e: InterruptedException) {}
            }

            override fun finished(channel: GroupChannel, exception: Exception?) {
                events.add("finished ${channel.url}")
            }
        })
    }

    private fun ChannelManager.cachedTexts() = channelCacheManager.messagesOf("c").copyToList().map { it.message }

    @Test
    fun fetchedGroupChannelHasItsMessagesSyncedIntoTheLocalCache() {
        val manager = ChannelManager(SendbirdContext(server.baseUrl))
        lateinit var channel: GroupChannel
        manager.awaitSync("c") { channel = manager.getChannel(ChannelType.GROUP, "c") as GroupChannel }

        assertEquals(listOf("m1", "m2", "m3", "m4", "m5"), manager.cachedTexts())
        val chunk = channel.messageChunk!!
        // The chunk spans exactly m1's to m5's server times; prevSyncDone is set only once a
        // backward page comes back shorter than the fetch count.
        assertEquals(sent.first().createdAt, chunk.oldestTs)
        assertEquals(sent.last().createdAt, chunk.latestTs)
        assertTrue(chunk.prevSyncDone)
    }

    @Test
    fun unknownChannelFailsWithServerCode() {
        val manager = ChannelManager(SendbirdContext(server.baseUrl))
        // The stub answers 400201 in its error body, and RequestQueue passes that body's code on.
        val e = assertFailsWith<SendbirdException> { manager.getChannel(ChannelType.GROUP, "missing") }
        assertEquals(400201, e.code)
    }

    @Test
    fun nothingIsSyncedWithoutLocalCache() {
        val manager = ChannelManager(SendbirdContext(server.baseUrl, useLocalCache = false))
        val channel = manager.getChannel(ChannelType.GROUP, "c") as GroupChannel
        // Leaves time for a background sync to run; with the local cache off, none may, so no
        // chunk is made.
        Thread.sleep(300)
        assertEquals(emptyList(), manager.cachedTexts())
        assertNull(channel.messageChunk)
    }

    @Test
    fun runTakesAtMostThePagesOfItsPair() {
        val manager = ChannelManager(SendbirdContext(server.baseUrl, useLocalCache = false))
        val channel = manager.getChannel(ChannelType.GROUP, "c") as GroupChannel

        // One backward page of 2 gives m4 and m5, and limit 0 stops the forward side before any
        // page; a full page leaves prevSyncDone false.
        MessageSync(manager.context, channel, manager, 1 to 0, fetchCount = 2).run(1)
        assertEquals(listOf("m4", "m5"), manager.cachedTexts())
        assertFalse(channel.messageChunk!!.prevSyncDone)

        server.addMessage("c", "m6")
        // On another thread the unlimited backward side takes m2, m3, then the short page m1,
        // setting prevSyncDone; the forward page holds only m6.
        MessageSync(manager.context, channel, manager, -1 to 1, fetchCount = 2).run(2)
        assertEquals(listOf("m1", "m2", "m3", "m4", "m5", "m6"), manager.cachedTexts())
        assertTrue(channel.messageChunk!!.prevSyncDone)
    }

    @Test
    fun restartWithALowerLimitRunsNoMoreSyncsAtOnceThanIt() {
        val manager = ChannelManager(SendbirdContext(server.baseUrl)).holdingSyncs()
        val running = CountDownLatch(1).also(holds::add)
        manager.getChannel(ChannelType.GROUP, "c")
        events.await("started c")
        // Restarts the sync manager with a limit of one while c's sync is still held at its start.
        manager.messageSyncManager.start(1)
        running.countDown()
        events.await("finished c")
        Thread.sleep(300)

        // y and z take the same latch, so one countDown frees whichever started; within the wait
        // only one may start.
        val later = CountDownLatch(1).also { holds.addAll(listOf(it, it)) }
        listOf("y", "z").forEach { server.addGroupChannel(it); manager.getChannel(ChannelType.GROUP, it) }
        Thread.sleep(500)
        assertEquals(1, events.count { it == "started y" || it == "started z" })
        later.countDown()
    }

    @Test
    fun disposeFindsTheRequeuedSyncOfAChannelAfterItsDisposedSyncEnds() {
        val manager = ChannelManager(SendbirdContext(server.baseUrl)).holdingSyncs()
        val (disposed, other, requeued) = List(3) { CountDownLatch(1) }
        // Latches go to sync starts in order: c's first sync, y's, z's, which is open at once,
        // then c's requeued sync.
        holds.addAll(listOf(disposed, other, CountDownLatch(0), requeued))
        listOf("y", "z").forEach { server.addGroupChannel(it) }
        manager.getChannel(ChannelType.GROUP, "c")
        events.await("started c")
        val y = manager.getChannel(ChannelType.GROUP, "y") as GroupChannel
        events.await("started y")
        // Both permits are taken, so running z first disposes c's sync, the lower, and requeues it.
        manager.messageSyncManager.runFirst(y)
        manager.messageSyncManager.runFirst(GroupChannel("z"))
        other.countDown()
        events.await("started c")
        // Released, the disposed sync of c ends, and the empty cache at the end shows it fetched
        // nothing.
        disposed.countDown()
        events.await("finished c")

        // dispose has to reach the requeued copy, which from creates undisposed; held at its
        // start, it then fetches no page.
        manager.messageSyncManager.dispose(listOf("c"))
        requeued.countDown()
        events.await("finished c")
        assertEquals(emptyList(), manager.cachedTexts())
    }
}
