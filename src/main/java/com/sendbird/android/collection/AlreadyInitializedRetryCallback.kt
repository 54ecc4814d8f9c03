/*
 * Calls an init handler's cache callback and then its API callback with the same
 * already-initialized SendbirdException, code 800100; the body matches AlreadyInitializedCallback
 * line for line.
 */
package com.sendbird.android.collection

import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.MessageCollectionInitHandler

internal object AlreadyInitializedRetryCallback : (MessageCollectionInitHandler) -> Unit {
    override fun invoke(it: MessageCollectionInitHandler) {
        it.onCacheResult(null, SendbirdException("MessageCollection is already initialized.", 800100))
        it.onApiResult(null, SendbirdException("MessageCollection is already initialized.", 800100))
    }
}
