/*
 * Fails an init handler's cache callback and then its API callback, both with a SendbirdException
 * saying the collection is already initialized, using code 800100.
 */
package com.sendbird.android.collection

import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.MessageCollectionInitHandler

internal object AlreadyInitializedCallback : (MessageCollectionInitHandler) -> Unit {
    override fun invoke(it: MessageCollectionInitHandler) {
        it.onCacheResult(null, SendbirdException("MessageCollection is already initialized.", 800100))
        it.onApiResult(null, SendbirdException("MessageCollection is already initialized.", 800100))
    }
}
