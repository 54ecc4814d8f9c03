/*
 * A stateless singleton completion that finishes a completion handler by calling it with null, so
 * no error is passed.
 */
package com.sendbird.android.collection

import com.sendbird.android.handler.CompletionHandler

internal object RemoveAllFailedMessagesCompletion : (CompletionHandler) -> Unit {
    override fun invoke(it: CompletionHandler) {
        it.onResult(null)
    }
}
