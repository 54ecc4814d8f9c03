package com.sendbird.android

import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.message.MessageSyncManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.assertTrue

/** Runs [action] and waits until the next background sync of [channelUrl] has finished. */
internal fun ChannelManager.awaitSync(channelUrl: String, action: () -> Unit) {
    val done = CountDownLatch(1)
    messageSyncManager.addLifecycleCallback("test", object : MessageSyncManager.MessageSyncLifecycleCallback {
        override fun started(channel: GroupChannel) {}

        override fun finished(channel: GroupChannel, exception: Exception?) {
            if (channel.url == channelUrl) done.countDown()
        }
    })
    action()
    assertTrue(done.await(10, TimeUnit.SECONDS), "sync of $channelUrl did not finish")
    messageSyncManager.removeLifecycleCallback("test")
}
