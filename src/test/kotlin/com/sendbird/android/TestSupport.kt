package com.sendbird.android

import EventPrinter
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.collection.MessageCollection
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.message.MessageSyncManager
import stubs.StandInChatServer
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.assertTrue

/** Runs [action] and waits until the next background sync of [channelUrl] has finished. */
internal fun ChannelManager.awaitSync(channelUrl: String, action: () -> Unit) {
    val done = CountDownLatch(1)
    // Registered before action runs, so a sync that ends quickly is not missed.
    messageSyncManager.addLifecycleCallback("test", object : MessageSyncManager.MessageSyncLifecycleCallback {
        override fun started(channel: GroupChannel) {}

        override fun finished(channel: GroupChannel, exception: Exception?) {
            // Syncs of other channels don't open the latch.
            if (channel.url == channelUrl) done.countDown()
        }
    })
    action()
    // Fails the test if no sync of the channel ends within 10 seconds.
    assertTrue(done.await(10, TimeUnit.SECONDS), "sync of $channelUrl did not finish")
    messageSyncManager.removeLifecycleCallback("test")
}

/**
 * A stand-in server with group channel "c" holding [count] messages "m1"..., and a manager on it.
 */
abstract class CollectionFixture(count: Int) {
    val server = StandInChatServer().apply { addGroupChannel("c") }
    val sent = (1..count).map { server.addMessage("c", "m$it") }
    val manager = ChannelManager(SendbirdContext(server.baseUrl))
    val events = LinkedBlockingQueue<String>()

    /** Channel "c", fetched once its first background sync has put its messages in the local cache. */
    val channel by lazy {
        lateinit var channel: GroupChannel
        manager.awaitSync("c") { channel = manager.getChannel(ChannelType.GROUP, "c") as GroupChannel }
        channel
    }

    @AfterTest
    fun stop() = server.close()

    /** A collection of channel "c" whose events go to [to], being initialized. */
    fun collection(pageSize: Int, to: BlockingQueue<String> = events, startingPoint: Long = Long.MAX_VALUE) =
        MessageCollection(manager, channel, startingPoint, pageSize, EventPrinter(to::add)).apply {
            // Initialize is already called once here, so a test's own initialize call counts as a
            // repeat.
            initialize(EventPrinter(to::add))
        }
}
