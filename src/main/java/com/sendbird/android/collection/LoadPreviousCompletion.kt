/*
 * Finishes a load of the previous page in the same way: it checks the shared error reference first
 * and reports either the loaded messages or the error to the handler, which may be null.
 */
package com.sendbird.android.collection

import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.BaseMessagesHandler
import java.util.concurrent.atomic.AtomicReference

internal class LoadPreviousCompletion(
    private val errorRef: AtomicReference<SendbirdException?>,
    private val collection: MessageCollection,
    private val handler: BaseMessagesHandler?,
    private val loadResult: AtomicReference<MessageCollection.LoadResult>
) : (MessageCollection) -> Unit {
    override fun invoke(it: MessageCollection) {
        val error = errorRef.get()
        // The load result is read only when no error was stored. After the data-set change and the
        // handler call, any sent messages it carries are reported as message-sent updates.
        if (error == null) {
            collection.notifyDataSetChanged()
            handler?.onResult(loadResult.get().messages, null)
            val sentMessagesToNotify = loadResult.get().upsertToSentMessages
            if (sentMessagesToNotify.isNotEmpty()) {
                collection.notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, sentMessagesToNotify)
            }
        } else {
            handler?.onResult(null, error)
        }
    }
}
