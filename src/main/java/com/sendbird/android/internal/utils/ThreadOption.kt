package com.sendbird.android.internal.utils

/**
 * Runs [block] with the receiver, on the calling thread.
 */
internal inline fun <T> T.runOnThreadOption(block: (T) -> Unit) = block(this)
