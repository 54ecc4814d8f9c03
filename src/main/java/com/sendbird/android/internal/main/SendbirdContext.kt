package com.sendbird.android.internal.main

/**
 * The SDK's settings: [apiHost] is the chat server's base URL, e.g. `http://127.0.0.1:8080`.
 */
class SendbirdContext(
    val apiHost: String,
    val useLocalCache: Boolean = true,
    val connectionConfig: ConnectionConfig = ConnectionConfig()
)

/**
 * [backSyncApiCallCount] is how many API calls the background message sync may make at once.
 */
class ConnectionConfig(val backSyncApiCallCount: Int = 2)
