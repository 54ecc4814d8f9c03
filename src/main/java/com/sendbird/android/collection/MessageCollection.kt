package com.sendbird.android.collection

import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.BaseMessagesHandler
import com.sendbird.android.handler.CompletionHandler
import com.sendbird.android.handler.MessageCollectionHandler
import com.sendbird.android.handler.MessageCollectionInitHandler
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.message.MessageList
import com.sendbird.android.internal.message.MessageSyncManager
import com.sendbird.android.internal.network.commands.api.message.GetMessageChangeLogsRequest
import com.sendbird.android.internal.serializer.getAs
import com.sendbird.android.internal.utils.runOnThreadOption
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.SendingStatus
import com.sendbird.android.message.UserMessage
import com.sendbird.android.poll.Poll
import com.sendbird.android.utils.NamedExecutors
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * The messages of [channel] around [startingPoint] (a time; the latest by default), paged by
 * [pageSize] and kept in step with the server and the local cache. Operations run in call order on
 * the collection's own worker; events go to [handler].
 */
class MessageCollection(
    private val manager: ChannelManager,
    val channel: GroupChannel,
    private val startingPoint: Long = Long.MAX_VALUE,
    private val pageSize: Int = 20,
    private val handler: MessageCollectionHandler? = null
) {
    /**
     * Entries are looked up by reqId, so a pending message and its sent copy share one entry.
     */
    internal val cachedMessages = MessageList()
    private val id = "MessageCollection-${UUID.randomUUID()}"
    /**
     * One thread runs the operations one at a time in call order, so worker-only fields need no
     * lock.
     */
    private val worker = NamedExecutors.newSingleThreadExecutor(id)
    private val useLocalCache get() = manager.context.useLocalCache
    /**
     * Only moves forward: NOT_INITIALIZED, then INITIALIZING, then INITIALIZED.
     */
    private val initState = AtomicInteger(NOT_INITIALIZED)

    /**
     * Volatile because dispose sets it from the caller's thread while execute reads it from any
     * thread.
     */
    @Volatile
    private var disposed = false

    /** The server's time of the last message changelogs. */
    private var changeLogTs = 0L

    /**
     * Written on the worker and read by the app. It starts true until a page shows the start was
     * reached.
     */
    @Volatile
    var hasPrevious = true
        private set

    @Volatile
    var hasNext = true
        private set

    private val syncCallback = object : MessageSyncManager.MessageSyncLifecycleCallback {
        override fun started(channel: GroupChannel) {}

        override fun finished(channel: GroupChannel, exception: Exception?) {
            // A sync that ends during initialization is dropped, since the initial load covers the
            // same ground.
            if (channel.url == this@MessageCollection.channel.url && initState.get() == INITIALIZED) {
                execute(::checkChanges)
            }
        }
    }

    init {
        // Registered at construction, so even a collection that is never initialized stays
        // registered until dispose.
        manager.messageSyncManager.addLifecycleCallback(id, syncCallback)
        manager.channelCacheManager.addCollection(this)
    }

    /**
     * Loads the local cache's page, then the server's, around the starting point. Runs once.
     */
    fun initialize(handler: MessageCollectionInitHandler?) {
        // Order matters: disposal wins, the compare-and-set lets exactly one caller initialize,
        // and the rest learn whether it is still running.
        val refusal = when {
            disposed -> DisposedCollectionInitCallback
            initState.compareAndSet(NOT_INITIALIZED, INITIALIZING) -> null
            initState.get() == INITIALIZING -> AlreadyInitializedRetryCallback
            else -> AlreadyInitializedCallback
        }
        if (refusal != null) {
            handler?.runOnThreadOption(refusal)
            return
        }
        execute {
            try {
                loadInitialPages(handler)
            } finally {
                // Set even if loading threw, so initialize never runs a second time.
                initState.set(INITIALIZED)
            }
            // The first sync starts only after INITIALIZED is set, so its end triggers
            // checkChanges.
            manager.messageSyncManager.runFirst(channel)
        }
    }

    /** Loads the server page before the oldest message. */
    fun loadPrevious(handler: BaseMessagesHandler?) = execute {
        // With no sent message held, oldestTs is Long.MAX_VALUE and this loads the channel's
        // latest page.
        loadFromApi(oldestTs(), pageSize, 0, handler, ::LoadPreviousCompletion)
    }

    /** Loads the server page after the latest message. */
    fun loadNext(handler: BaseMessagesHandler?) = execute {
        // With no sent message held, latestTs is 0 and this loads the channel's first page.
        loadFromApi(latestTs(), 0, pageSize, handler, ::LoadNextCompletion)
    }

    /** Drops the channel's failed messages from the local cache and the collection. */
    fun removeAllFailedMessages(handler: CompletionHandler?) = execute {
        val failed = { message: BaseMessage -> message.sendingStatus == SendingStatus.FAILED }
        // Failed messages are removed without any handler event.
        if (useLocalCache) manager.channelCacheManager.messagesOf(channel.url).removeIf(failed)
        cachedMessages.removeIf(failed)
        handler?.runOnThreadOption(RemoveAllFailedMessagesCompletion)
    }

    /** Stops the collection; it gets no more events. */
    fun dispose() {
        // Set first so execute stops queuing before shutdown. Tasks already queued still run.
        disposed = true
        manager.messageSyncManager.removeLifecycleCallback(id)
        manager.channelCacheManager.removeCollection(this)
        worker.shutdown()
    }

    private fun execute(block: () -> Unit) {
        // After dispose, calls are dropped and their handlers never called.
        if (!disposed) worker.execute(block)
    }

    private fun loadInitialPages(handler: MessageCollectionInitHandler?) {
        var fromCache = emptyList<BaseMessage>()
        if (useLocalCache) {
            val cacheError = AtomicReference<Exception?>()
            try {
                fromCache = manager.channelCacheManager.messagesOf(channel.url).around(startingPoint, pageSize, pageSize)
                cachedMessages.upsert(fromCache)
            } catch (e: Exception) {
                // A cache error goes to onCacheResult and does not stop the server load.
                cacheError.set(e)
            }
            runOnThreadOption(CacheResultNotifier(cacheError, this, handler))
        }
        try {
            // The changelog time is taken before the page loads, so changes made meanwhile show up
            // at the first checkChanges. On failure it stays 0.
            changeLogTs = manager.request(GetMessageChangeLogsRequest(channel.url, Long.MAX_VALUE))["ts"].asLong
        } catch (e: SendbirdException) {
            Logger.d(e)
        }
        // After an API error the notifier has already reported it, and gaps are left unfilled.
        val page = loadFromApi(startingPoint, pageSize, pageSize, handler, ::ApiResultNotifier) ?: return
        try {
            // Only sent cache messages mark gap edges. Pending and failed ones have no server time
            // to bridge from.
            fillGaps(fromCache.filter { it.sendingStatus == SendingStatus.SUCCEEDED }, page)
        } catch (e: SendbirdException) {
            Logger.d(e)
        }
    }

    /**
     * Merges the server's page around [ts] into the collection and reports it through [completion];
     * gives the page, or null after an error.
     */
    private fun <H> loadFromApi(
        ts: Long,
        prevLimit: Int,
        nextLimit: Int,
        handler: H,
        completion: (AtomicReference<SendbirdException?>, MessageCollection, H, AtomicReference<LoadResult>) -> (MessageCollection) -> Unit
    ): List<BaseMessage>? {
        val error = AtomicReference<SendbirdException?>()
        val result = AtomicReference<LoadResult>()
        try {
            val page = manager.getMessages(channel.url, ts, prevLimit, nextLimit)
            // With prevLimit 4, 4 older messages mean more may exist, while 3 means the start was
            // reached.
            if (prevLimit > 0) hasPrevious = page.count { it.createdAt < ts } >= prevLimit
            if (nextLimit > 0) hasNext = page.count { it.createdAt > ts } >= nextLimit
            // Taken before the upsert, which would overwrite the pending entries.
            result.set(LoadResult(page, page.filter { cachedMessages[it.reqId]?.sendingStatus == SendingStatus.PENDING }))
            cachedMessages.upsert(page)
        } catch (e: Exception) {
            // Other exceptions are wrapped with code 0.
            error.set(e as? SendbirdException ?: SendbirdException(e))
        }
        // The completion runs on error too. The page is then null.
        runOnThreadOption(completion(error, this, handler, result))
        return result.get()?.messages
    }

    /** Fills the gaps that cache messages older or newer than the server's [page] leave. */
    private fun fillGaps(fromCache: List<BaseMessage>, page: List<BaseMessage>) {
        // An empty page leaves nothing to bridge.
        val first = page.firstOrNull()?.createdAt ?: return
        val last = page.last().createdAt
        // The newest cache message older than the page is the gap's edge. Only fetched messages
        // still before the page count.
        fromCache.lastOrNull { it.createdAt < first }?.let { edge ->
            val inGap = manager.getMessages(channel.url, edge.createdAt, 0, pageSize).filter { it.createdAt < first }
            // A full page of gap messages may not reach the page, so it counts as huge.
            fillGap(inGap, inGap.size >= pageSize, ::PreviousGapFillNotifier, ::PreviousGapSentNotifier)
        }
        fromCache.firstOrNull { it.createdAt > last }?.let { edge ->
            val inGap = manager.getMessages(channel.url, edge.createdAt, pageSize, 0).filter { it.createdAt > last }
            fillGap(inGap, inGap.size >= pageSize, ::NextGapFillNotifier, ::NextGapSentNotifier)
        }
    }

    /**
     * Reports a [huge] gap, else adds the sent messages [found] that the collection lacks and
     * updates the ones it holds unsent.
     */
    private fun fillGap(
        found: List<BaseMessage>,
        huge: Boolean,
        added: (MessageCollection, List<BaseMessage>) -> (MessageCollection) -> Unit,
        sent: (MessageCollection, List<BaseMessage>) -> (MessageCollection) -> Unit
    ) {
        // A huge gap is only reported; nothing is added.
        if (huge) return runOnThreadOption(HugeGapDetectedNotifier(this))
        // Sent messages the collection lacks go to added. Ones it holds as unsent go to sent.
        val (nowSent, lacking) = found.filter {
            it.sendingStatus == SendingStatus.SUCCEEDED && cachedMessages[it.reqId]?.sendingStatus != SendingStatus.SUCCEEDED
        }.partition { cachedMessages[it.reqId] != null }
        if (lacking.isNotEmpty()) runOnThreadOption(added(this, lacking))
        if (nowSent.isNotEmpty()) runOnThreadOption(sent(this, nowSent))
    }

    /**
     * Catches up after the channel's background sync: the channel, the message changelogs since the
     * last check, and, at the end of the channel, the messages the sync put in the local cache.
     */
    private fun checkChanges() {
        ChannelRefreshAction(manager, ChannelType.GROUP, true, channel.url, false, this).invoke()
        try {
            val changes = manager.request(GetMessageChangeLogsRequest(channel.url, changeLogTs))
            // Advanced only after a successful request, so a failed one is retried from the same
            // time.
            changeLogTs = changes["ts"].asLong
            val edited = changes["updated"].asJsonArray.map { UserMessage.from(it.asJsonObject) }
                .filter { cachedMessages[it.reqId] != null }
            val held = cachedMessages.copyToList()
            // Replies held to an edited parent take its new text in place.
            val replies = edited.flatMap { parent ->
                held.filter(UpdateParentMessageFilter(parent)).onEach { it.parentMessageText = parent.message }
            }
            val withPolls = changes["updated_polls"].asJsonArray.map { it.getAs<Poll>() }.flatMap { poll ->
                held.filter(PollMessageFilter(poll.id)).onEach { (it as UserMessage).poll = poll }
            }
            // One event per message; the first of its entries wins, so an edited message stays as
            // edited.
            val updated = (edited + replies + withPolls).distinctBy { it.reqId }
            if (updated.isNotEmpty()) notifyMessagesUpdated(CollectionEventSource.MESSAGE_CHANGELOG, updated)
            val deletedIds = changes["deleted"].asJsonArray.map { it.asLong }
            val deleted = held.filter { it.messageId in deletedIds }
            if (deleted.isNotEmpty()) notifyMessagesDeleted(CollectionEventSource.MESSAGE_CHANGELOG, deleted)
        } catch (e: SendbirdException) {
            Logger.d(e)
        }
        // Only at the channel's end can messages newer than the latest belong here.
        if (!hasNext) {
            val latest = latestTs()
            val newer = manager.channelCacheManager.messagesOf(channel.url).copyToList().filter { it.createdAt > latest }
            // Here only more than pageSize is huge, unlike fillGaps, where exactly pageSize
            // already is.
            fillGap(newer, newer.size > pageSize, ::MessagesAddedFillNotifier, ::SentMessagesUpdatedNotifier)
        }
    }

    /**
     * Pending and failed messages don't bound the collection.
     */
    private fun sentTimes() =
        cachedMessages.copyToList().filter { it.sendingStatus == SendingStatus.SUCCEEDED }.map { it.createdAt }

    private fun oldestTs() = sentTimes().minOrNull() ?: Long.MAX_VALUE

    private fun latestTs() = sentTimes().maxOrNull() ?: 0L

    /**
     * Whether a message falls between the oldest and the latest, or after the latest at the end of
     * the channel; the bounds are read once.
     */
    private fun range(): (BaseMessage) -> Boolean {
        val times = sentTimes()
        val oldest = times.minOrNull() ?: Long.MAX_VALUE
        val latest = times.maxOrNull() ?: 0L
        // Sent times 100 to 400: 250 is in and 50 is out. 500 is in only when hasNext is false.
        // With no sent messages only that end clause can match.
        return { it.createdAt in oldest..latest || (!hasNext && it.createdAt > latest) }
    }

    /** Data from the server is written to the local cache; with [isCache] it came from there. */
    internal fun notifyDataSetChanged(isCache: Boolean = false) {
        // Data read from the cache is not written back to it.
        if (!isCache && useLocalCache) manager.channelCacheManager.messagesOf(channel.url).upsert(cachedMessages.copyToList())
    }

    internal fun notifyMessagesAdded(source: CollectionEventSource, messages: List<BaseMessage>) =
        report(source, messages, false, ::NotifyMessagesAdded, ::NotifyCacheAddedMessages) { collection ->
            val inRange = collection.range()
            // Another collection adds only what it lacks and what falls in its own range.
            messages.filter { collection.cachedMessages[it.reqId] == null && inRange(it) }
        }

    internal fun notifyMessagesUpdated(source: CollectionEventSource, messages: List<BaseMessage>) =
        report(source, messages, false, ::NotifyMessagesUpdated, ::NotifyCacheUpdatedMessages) { collection ->
            messages.filter { collection.cachedMessages[it.reqId] != null }
        }

    internal fun notifyMessagesDeleted(source: CollectionEventSource, messages: List<BaseMessage>) =
        report(source, messages, true, ::NotifyMessagesDeleted, ::NotifyCacheDeletedMessages) { collection ->
            messages.filter { collection.cachedMessages[it.reqId] != null }
        }

    /**
     * Applies [messages] to the collection and reports them through [notifier]. With the local
     * cache, they are also written to it, and each other open collection of the channel applies
     * what [pick] finds for it and reports that, with the same [MessageContext], through
     * [cacheNotifier].
     */
    private fun report(
        source: CollectionEventSource,
        messages: List<BaseMessage>,
        deleted: Boolean,
        notifier: (CollectionEventSource, List<BaseMessage>, MessageCollection) -> (MessageCollectionHandler) -> Unit,
        cacheNotifier: (MessageContext, MessageCollection, List<BaseMessage>) -> (MessageCollectionHandler) -> Unit,
        pick: (MessageCollection) -> List<BaseMessage>
    ) {
        // The collection is changed before its handler is called.
        cachedMessages.write(messages, deleted)
        handler?.runOnThreadOption(notifier(source, messages, this))
        if (!useLocalCache) return
        // Takes the first message's status, so messages must not be empty when the local cache is
        // on.
        val context = MessageContext(source, messages[0].sendingStatus)
        manager.channelCacheManager.onMessagesChanged(this, messages, deleted) { other ->
            other.execute {
                val picked = pick(other)
                // A collection to which nothing applies gets no event.
                if (picked.isNotEmpty()) {
                    other.cachedMessages.write(picked, deleted)
                    other.handler?.runOnThreadOption(cacheNotifier(context, other, picked))
                }
            }
        }
    }

    internal fun notifyChannelUpdated(source: CollectionEventSource, channel: GroupChannel) {
        handler?.runOnThreadOption(NotifyChannelUpdated(source, channel))
    }

    /** Also stops the channel's background sync. */
    internal fun notifyChannelDeleted(source: CollectionEventSource, channelUrl: String) {
        // The sync stops by channel URL, for the whole manager, not just this collection.
        manager.messageSyncManager.dispose(listOf(channelUrl))
        handler?.runOnThreadOption(NotifyChannelDeleted(source, channelUrl))
    }

    internal fun notifyHugeGapDetected() {
        handler?.runOnThreadOption(NotifyHugeGapDetected)
    }

    /** A loaded page, and the messages in it that the collection held as pending. */
    internal class LoadResult(val messages: List<BaseMessage>, val upsertToSentMessages: List<BaseMessage>)

    private companion object {
        const val NOT_INITIALIZED = 0
        const val INITIALIZING = 1
        const val INITIALIZED = 2
    }
}
