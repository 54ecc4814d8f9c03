/*
 * Thin logging wrapper: w warns, while the others log at FINE or FINER, hidden at default levels.
 */
package com.sendbird.android.internal.log

import java.util.logging.Level

/**
 * The SDK's log, on java.util.logging under the "com.sendbird.android" logger.
 */
internal object Logger {
    private val log = java.util.logging.Logger.getLogger("com.sendbird.android")

    fun w(message: String?) = log.warning(message)

    fun d(e: Exception) = log.log(Level.FINE, e.message, e)

    fun dev(message: String) = log.fine(message)

    /**
     * The lambda builds the tagged text only when FINER is enabled.
     */
    fun devt(tag: PredefinedTag, message: String) = log.finer { "[$tag] $message" }
}
