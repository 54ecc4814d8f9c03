/*
 * Tests the initialization, paging, gap filling and removal of failed messages of a collection on
 * channel "c", whose five server messages m1..m5 are first synced into the local cache. Unsent
 * messages are put straight into that cache, and page turns a load with a handler into one string.
 */
package com.sendbird.android.collection

import EventPrinter
import await
import com.sendbird.android.CollectionFixture
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.BaseMessagesHandler
import com.sendbird.android.message.SendingStatus
import com.sendbird.android.message.UserMessage
import texts
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MessageCollectionTest : CollectionFixture(5) {
    private fun cache() = manager.channelCacheManager.messagesOf("c")

    /** Puts an unsent message, newer than the server's, in the local cache. */
    private fun cacheUnsent(reqId: String, status: SendingStatus) {
        // Reading channel waits for the first background sync, so the unsent message joins a cache
        // already holding m1..m5.
        channel
        // Dated a minute ahead, it sorts after every server message; its messageId is 0.
        cache().upsert(listOf(UserMessage(0, reqId, reqId, System.currentTimeMillis() + 60_000, sendingStatus = status)))
    }

    private fun page(load: (BaseMessagesHandler) -> Unit): String {
        val result = CompletableFuture<String>()
        // The error code as text when there is one, else texts of the messages, which must then be
        // non-null.
        load { messages, e -> result.complete(e?.code?.toString() ?: texts(messages!!)) }
        return result.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun initializeGivesCacheThenApiResultAndRunsOnce() {
        cacheUnsent("p", SendingStatus.PENDING)
        val sentLater = server.addMessage("c", "p", reqId = "p")
        val errors = LinkedBlockingQueue<String>()
        val collection = collection(pageSize = 3)
        collection.initialize(EventPrinter(errors::add))

        // The cached pending p and the server's p, id 6, share reqId "p", so the server copy is
        // expected to replace it, messageId included.
        assertEquals("cache result: m4, m5, p", events.await("cache result"))
        assertEquals("api result: m4, m5, p", events.await("api result"))
        assertEquals("messages updated (EVENT_MESSAGE_SENT, SUCCEEDED): p", events.await("messages updated"))
        assertEquals(sentLater.id, collection.cachedMessages["p"]!!.messageId)

        // collection() already initialized once; each later initialize is expected to give two
        // errors, 800100 before dispose and 800600 after it.
        collection.initialize(EventPrinter(errors::add))
        collection.dispose()
        collection.initialize(EventPrinter(errors::add))
        val codes = errors.map { it.substringAfter("error ").substringBefore(":") }
        assertEquals(listOf("800100", "800100", "800100", "800100", "800600", "800600"), codes)
    }

    @Test
    fun pagesLoadInOrderUntilTheEnds() {
        // The sleeps put start strictly between m5's and m6's server times, so the first page, 2
        // each way, is m4..m7.
        Thread.sleep(5)
        val start = System.currentTimeMillis()
        Thread.sleep(5)
        (6..9).forEach { server.addMessage("c", "m$it") }
        val collection = collection(pageSize = 2, startingPoint = start)
        assertEquals("api result: m4, m5, m6, m7", events.await("api result"))

        assertEquals("m2, m3", page(collection::loadPrevious))
        assertTrue(collection.hasPrevious)
        assertEquals("m1", page(collection::loadPrevious))
        // A short page of one ends the previous side, but the full page m8, m9 leaves hasNext true
        // until an empty page comes.
        assertFalse(collection.hasPrevious)
        assertEquals("m8, m9", page(collection::loadNext))
        assertTrue(collection.hasNext)
        assertEquals("", page(collection::loadNext))
        assertFalse(collection.hasNext)

        // With "c" gone, the stub's code 400201 is expected as the load's error.
        server.removeChannel("c")
        assertEquals("400201", page(collection::loadPrevious))
    }

    @Test
    fun initializeFillsTheGapBetweenCacheAndServer() {
        // Reading channel first makes the cache end at m5 before the new messages arrive.
        channel
        (6..10).forEach { server.addMessage("c", "m$it") }
        collection(pageSize = 3)
        assertEquals("messages added (MESSAGE_FILL, SUCCEEDED): m6, m7", events.await("messages added"))
    }

    @Test
    fun gapLargerThanAPageIsReportedAsHuge() {
        channel
        (6..11).forEach { server.addMessage("c", "m$it") }
        // Six new messages, one more than in the test above, are expected as a huge gap instead of
        // a fill.
        collection(pageSize = 3)
        events.await("huge gap detected")
    }

    @Test
    fun failedMessagesAreRemovedFromCollectionAndCache() {
        cacheUnsent("f", SendingStatus.FAILED)
        val collection = collection(pageSize = 3)
        assertEquals("cache result: m4, m5, f", events.await("cache result"))

        val done = CompletableFuture<SendbirdException?>()
        collection.removeAllFailedMessages { done.complete(it) }
        assertNull(done.get(10, TimeUnit.SECONDS))
        assertNull(collection.cachedMessages["f"])
        assertNull(cache()["f"])
    }
}
