/*
 * A stateless singleton that signals a huge gap to any collection handler it is applied to.
 */
package com.sendbird.android.collection

import com.sendbird.android.handler.MessageCollectionHandler

internal object NotifyHugeGapDetected : (MessageCollectionHandler) -> Unit {
    override fun invoke(it: MessageCollectionHandler) {
        it.onHugeGapDetected()
    }
}
