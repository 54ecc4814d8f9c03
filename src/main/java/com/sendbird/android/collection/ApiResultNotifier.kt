/*
 * Delivers the result of the API load to an init handler. The error and the load result are read
 * from atomic references that are filled elsewhere. On success, the collection reports a data
 * change before the handler receives the loaded messages, and any messages that became sent are
 * then reported as updates. On failure, only the handler's API callback receives the error.
 */
package com.sendbird.android.collection

import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.MessageCollectionInitHandler
import java.util.concurrent.atomic.AtomicReference

internal class ApiResultNotifier(
    private val apiError: AtomicReference<SendbirdException?>,
    private val collection: MessageCollection,
    private val handler: MessageCollectionInitHandler?,
    private val apiLoadResult: AtomicReference<MessageCollection.LoadResult>
) : (MessageCollection) -> Unit {
    /**
     * The argument is unused; every notification goes to the collection passed to the constructor.
     */
    override fun invoke(it: MessageCollection) {
        val error = apiError.get()
        if (error == null) {
            collection.notifyDataSetChanged()
            handler?.onApiResult(apiLoadResult.get().messages, null)

            val upsertedToSentMessages = apiLoadResult.get().upsertToSentMessages
            // Skipped when the list is empty, so no update event with zero messages is emitted.
            if (upsertedToSentMessages.isNotEmpty()) {
                collection.notifyMessagesUpdated(
                    source = CollectionEventSource.EVENT_MESSAGE_SENT,
                    messages = upsertedToSentMessages
                )
            }
        } else {
            handler?.onApiResult(null, error)
        }
    }
}
