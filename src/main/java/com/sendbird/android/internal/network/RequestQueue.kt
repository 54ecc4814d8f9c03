package com.sendbird.android.internal.network

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.network.commands.api.ApiRequest
import com.sendbird.android.internal.utils.Response
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.Future

/**
 * Sends API requests to the context's API host on the HTTP client's workers.
 */
internal class RequestQueue(private val context: SendbirdContext) {
    private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

    /**
     * Gives the answer's JSON, or a failure with the code of the server's error body, or
     * [ERR_NETWORK] when the server can't be reached.
     */
    fun send(request: ApiRequest): Future<Response<JsonObject>> {
        // Only GET is sent. URI.create throws on the caller's thread if the host plus url is not a
        // valid URI, so url must already be encoded.
        val httpRequest = HttpRequest.newBuilder(URI.create(context.apiHost + request.url)).GET().build()
        return client.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString()).handle { response, error ->
            if (error != null) return@handle Response.Failure(SendbirdException(error.message, ERR_NETWORK))
            try {
                // A body that is not a JSON object, such as an HTML error page, throws here and
                // becomes a Failure that wraps the exception.
                val body = JsonParser.parseString(response.body()).asJsonObject
                // Only 200 counts as success. Any other status, 204 included, is read as an error
                // body.
                if (response.statusCode() == 200) {
                    Response.Success(body)
                } else {
                    // An error body without "code" gives code 0.
                    Response.Failure(SendbirdException(body["message"]?.asString, body["code"]?.asInt ?: 0))
                }
            } catch (e: Exception) {
                Response.Failure(SendbirdException(e))
            }
        }
    }

    companion object {
        /**
         * Used only when no response arrived at all, such as a refused connection.
         */
        const val ERR_NETWORK = 800120
    }
}
