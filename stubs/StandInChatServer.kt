// Stands in for the chat server, for the tests and the example only: an in-memory HTTP server on
// 127.0.0.1 that answers the SDK's four GET requests (a group or open channel, a page of messages,
// message changelogs) from the channels, messages and polls its caller puts in.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder

class StandInChatServer : AutoCloseable {
    class Message(val id: Long, val channelUrl: String, val reqId: String, val createdAt: Long, val parentId: Long) {
        var text = ""
        var updatedAt = 0L
        var deletedAt = 0L
    }

    private class Channel(val isGroup: Boolean, val isSuper: Boolean, val isEphemeral: Boolean) {
        var memberState = "joined"
    }

    private class Poll(var title: String) {
        var updatedAt = 0L
    }

    private val channels = HashMap<String, Channel>()
    private val messages = ArrayList<Message>()
    private val polls = HashMap<Long, Poll>()
    private var clock = 0L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v3/", ::answer)
        start()
    }

    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    @Synchronized
    fun addGroupChannel(url: String, isSuper: Boolean = false, isEphemeral: Boolean = false) {
        channels[url] = Channel(true, isSuper, isEphemeral)
    }

    @Synchronized
    fun addOpenChannel(url: String) {
        channels[url] = Channel(false, false, false)
    }

    /** "joined", "invited" or "none". */
    @Synchronized
    fun setMemberState(url: String, state: String) {
        channels.getValue(url).memberState = state
    }

    @Synchronized
    fun removeChannel(url: String) {
        channels.remove(url)
    }

    /** A message with a poll has a poll of the same id. */
    @Synchronized
    fun addMessage(url: String, text: String, parentId: Long = 0, pollTitle: String? = null, reqId: String? = null): Message {
        val id = messages.size + 1L
        if (pollTitle != null) polls[id] = Poll(pollTitle)
        return Message(id, url, reqId ?: "server-$id", now(), parentId).also { it.text = text; messages += it }
    }

    @Synchronized
    fun editMessage(id: Long, text: String) {
        messages[id.toInt() - 1].also { it.text = text; it.updatedAt = now() }
    }

    @Synchronized
    fun deleteMessage(id: Long) {
        messages[id.toInt() - 1].deletedAt = now()
    }

    @Synchronized
    fun editPoll(id: Long, title: String) {
        polls.getValue(id).also { it.title = title; it.updatedAt = now() }
    }

    override fun close() = server.stop(0)

    /** Server time in milliseconds, never the same twice. */
    private fun now() = maxOf(System.currentTimeMillis(), clock + 1).also { clock = it }

    private fun answer(exchange: HttpExchange) {
        val (status, body) = synchronized(this) { route(exchange.requestURI) }
        val bytes = body.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(uri: URI): Pair<Int, JsonObject> {
        val path = uri.rawPath.split("/")
        val query = uri.query.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to it.substringAfter("=").toLong() }
        val url = URLDecoder.decode(path.getOrElse(3) { "" }, Charsets.UTF_8)
        val channel = channels[url]?.takeIf { it.isGroup == (path[2] == "group_channels") }
            ?: return 400 to error(400201, "Channel not found.")
        val live = messages.filter { it.channelUrl == url && it.deletedAt == 0L }
        val result = JsonObject()
        when (path.drop(4)) {
            emptyList<String>() -> {
                result.addProperty("channel_url", url)
                if (channel.isGroup) {
                    result.addProperty("is_super", channel.isSuper)
                    result.addProperty("is_ephemeral", channel.isEphemeral)
                    result.addProperty("member_state", channel.memberState)
                    result.add("last_message", live.lastOrNull()?.let(::json) ?: JsonNull.INSTANCE)
                }
            }
            listOf("messages") -> {
                val ts = query.getValue("message_ts")
                val before = live.filter { it.createdAt < ts }.takeLast(query.getValue("prev_limit").toInt())
                val after = live.filter { it.createdAt > ts }.take(query.getValue("next_limit").toInt())
                result.add("messages", array((before + after).map(::json)))
            }
            listOf("messages", "changelogs") -> {
                val ts = query.getValue("change_ts")
                val ofChannel = messages.filter { it.channelUrl == url }
                result.add("updated", array(live.filter { it.updatedAt > ts }.map(::json)))
                result.add("deleted", array(ofChannel.filter { it.deletedAt > ts }.map { JsonPrimitive(it.id) }))
                result.add("updated_polls", array(ofChannel.filter { (polls[it.id]?.updatedAt ?: 0) > ts }.map { poll(it.id) }))
                result.addProperty("ts", now())
            }
            else -> return 400 to error(400100, "Unknown request.")
        }
        return 200 to result
    }

    private fun json(message: Message) = JsonObject().apply {
        addProperty("message_id", message.id)
        addProperty("req_id", message.reqId)
        addProperty("message", message.text)
        addProperty("created_at", message.createdAt)
        addProperty("parent_message_id", message.parentId)
        if (message.parentId != 0L) {
            add("parent_message_info", JsonObject().apply {
                addProperty("message_id", message.parentId)
                addProperty("message", messages[message.parentId.toInt() - 1].text)
            })
        }
        if (message.id in polls) add("poll", poll(message.id))
    }

    private fun poll(id: Long) = JsonObject().apply {
        addProperty("id", id)
        addProperty("title", polls.getValue(id).title)
    }

    private fun array(elements: List<JsonElement>) = JsonArray().apply { elements.forEach(::add) }

    private fun error(code: Int, message: String) = JsonObject().apply {
        addProperty("error", true)
        addProperty("code", code)
        addProperty("message", message)
    }
}
