/*
 * Delivers the cache-load result to an init handler. With no stored error, the collection signals
 * a cache data change and the handler gets a copy of the cached messages. Otherwise the stored
 * exception, wrapped in a SendbirdException, goes to the cache callback.
 */
package com.sendbird.android.collection

import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.MessageCollectionInitHandler
import java.util.concurrent.atomic.AtomicReference

internal class CacheResultNotifier(
    private val cacheError: AtomicReference<Exception?>,
    private val collection: MessageCollection,
    private val handler: MessageCollectionInitHandler?
) : (MessageCollection) -> Unit {
    override fun invoke(it: MessageCollection) {
        val error = cacheError.get()
        if (error == null) {
            collection.notifyDataSetChanged(isCache = true)
            handler?.onCacheResult(collection.cachedMessages.copyToList(), null)
        } else {
            handler?.onCacheResult(null, SendbirdException(error))
        }
    }
}
