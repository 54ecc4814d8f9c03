/*
 * Forwards a huge-gap signal to the collection given at construction and ignores the argument of
 * invoke.
 */
package com.sendbird.android.collection

internal class HugeGapDetectedNotifier(
    private val collection: MessageCollection
) : (MessageCollection) -> Unit {
    override fun invoke(it: MessageCollection) {
        collection.notifyHugeGapDetected()
    }
}
