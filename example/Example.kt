/*
 * Runs a MessageCollection end to end against a local chat server seeded with one group channel of
 * twelve messages. EventPrinter turns every handler event into a line that is both printed and
 * queued. main blocks on that queue with await, so each step begins only after the event it
 * depends on. The collection is initialized with pages of 4 and paged backward and forward. Server
 * edits, a deletion and new messages then reach it through the background sync, and at the end it
 * is disposed.
 */
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.collection.GroupChannelContext
import com.sendbird.android.collection.MessageCollection
import com.sendbird.android.collection.MessageContext
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.MessageCollectionHandler
import com.sendbird.android.handler.MessageCollectionInitHandler
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.UserMessage
import stubs.StandInChatServer
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Writes each event of a collection as one line to [out]. */
class EventPrinter(private val out: (String) -> Unit) : MessageCollectionHandler, MessageCollectionInitHandler {
    override fun onCacheResult(cachedList: List<BaseMessage>?, e: SendbirdException?) = result("cache result", cachedList, e)

    override fun onApiResult(apiResultList: List<BaseMessage>?, e: SendbirdException?) = result("api result", apiResultList, e)

    override fun onMessagesAdded(context: MessageContext, channel: GroupChannel, messages: List<BaseMessage>) =
        out("messages added ${describe(context)}: ${texts(messages)}")

    override fun onMessagesUpdated(context: MessageContext, channel: GroupChannel, messages: List<BaseMessage>) =
        out("messages updated ${describe(context)}: ${texts(messages)}")

    override fun onMessagesDeleted(context: MessageContext, channel: GroupChannel, messages: List<BaseMessage>) =
        out("messages deleted ${describe(context)}: ${texts(messages)}")

    override fun onChannelUpdated(context: GroupChannelContext, channel: GroupChannel) =
        out("channel updated (${context.collectionEventSource}): ${channel.url}, member state ${channel.myMemberState}")

    override fun onChannelDeleted(context: GroupChannelContext, channelUrl: String) =
        out("channel deleted (${context.collectionEventSource}): $channelUrl")

    override fun onHugeGapDetected() = out("huge gap detected")

    private fun describe(context: MessageContext) = "(${context.collectionEventSource}, ${context.messagesSendingStatus})"

    /**
     * With no error, a null list prints as empty; on error, the list is ignored and the code and
     * text are printed.
     */
    private fun result(name: String, messages: List<BaseMessage>?, e: SendbirdException?) =
        out(if (e == null) "$name: ${texts(messages.orEmpty())}" else "$name error ${e.code}: ${e.message}")
}

/** Message texts, with a reply's parent text and a message's poll. */
fun texts(messages: List<BaseMessage>) = messages.joinToString { message ->
    message.message + (message.parentMessageText?.let { " (reply to '$it')" } ?: "") +
        ((message as? UserMessage)?.poll?.let { " [poll: ${it.title}]" } ?: "")
}

/** Waits for the next line that starts with [prefix], passing over others. */
fun BlockingQueue<String>.await(prefix: String): String {
    while (true) {
        // Times out after 10 seconds per poll, so a missing event makes main throw instead of
        // hang.
        val line = poll(10, TimeUnit.SECONDS) ?: throw IllegalStateException("no '$prefix' line")
        if (line.startsWith(prefix)) return line
    }
}

fun main() = StandInChatServer().use { server ->
    server.addGroupChannel("general")
    // Message 5 carries a poll and message 7 replies to id 6; both are edited later.
    for (i in 1..12) {
        when (i) {
            5 -> server.addMessage("general", "Lunch?", pollTitle = "Where to eat?")
            7 -> server.addMessage("general", "Pizza place", parentId = 6)
            else -> server.addMessage("general", "Message $i")
        }
    }
    val manager = ChannelManager(SendbirdContext(server.baseUrl))
    // The channel is not cached yet, so this asks the server, caches the result and queues it for
    // background sync.
    val channel = manager.getChannel(ChannelType.GROUP, "general") as GroupChannel
    println("channel: ${channel.url}, member state ${channel.myMemberState}, last message '${channel.lastMessage?.message}'")
    try {
        manager.getChannel(ChannelType.GROUP, "nowhere")
    } catch (e: SendbirdException) {
        println("channel nowhere: error ${e.code}: ${e.message}")
    }

    val lines = LinkedBlockingQueue<String>()
    val printer = EventPrinter { println(it); lines.add(it) }
    // The default starting point is Long.MAX_VALUE, so no message is newer: 0 >= 4 fails and
    // initialization sets hasNext to false.
    val collection = MessageCollection(manager, channel, pageSize = 4, handler = printer)
    collection.initialize(printer)
    lines.await("api result")
    // Waits for the channel refresh that follows the first background sync once the collection is
    // initialized.
    lines.await("channel updated")
    // Refused because the state is no longer NOT_INITIALIZED; the handler gets a refusal callback,
    // not a reload.
    collection.initialize(printer)
    collection.loadPrevious { messages, e ->
        println("previous page: ${texts(messages.orEmpty())}, error ${e?.code}, has previous: ${collection.hasPrevious}")
        lines.add("previous")
    }
    lines.await("previous")
    collection.loadNext { messages, e ->
        println("next page: ${texts(messages.orEmpty())}, error ${e?.code}, has next: ${collection.hasNext}")
        lines.add("next")
    }
    lines.await("next")

    println("server: message 6 edited, poll edited, message 8 deleted, 2 new messages, member state none")
    server.editMessage(6, "Anyone for lunch?")
    server.editPoll(5, "Where to eat today?")
    server.deleteMessage(8)
    server.addMessage("general", "Message 13")
    server.addMessage("general", "Message 14")
    server.setMemberState("general", "none")
    // The channel is cached now, so no request is sent, but it is queued for sync again. When that
    // sync ends, the collection reads the changelogs and, since hasNext is false, adds the newer
    // cached messages.
    manager.getChannel(ChannelType.GROUP, "general")
    lines.await("messages added")

    collection.removeAllFailedMessages { e ->
        println("failed messages removed, error ${e?.code}")
        lines.add("removed")
    }
    lines.await("removed")
    collection.dispose()
    // Refused because the collection is disposed; the handler gets the disposed-collection
    // callback.
    collection.initialize(printer)
}
