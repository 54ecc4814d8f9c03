package com.sendbird.android.exception

/**
 * An error of the SDK, with the server's or the SDK's error code.
 */
open class SendbirdException(message: String?, val code: Int = 0) : Exception(message) {
    /**
     * Wraps any exception, keeping the code of a wrapped SendbirdException.
     */
    constructor(e: Exception) : this(e.message, (e as? SendbirdException)?.code ?: 0) {
        // Keeps the wrapped exception as the cause. Without a SendbirdException inside, the code
        // is 0.
        initCause(e)
    }
}
