/*
 * Tags that group the sync's detailed lines logged through Logger.devt.
 */
package com.sendbird.android.internal.log

internal enum class PredefinedTag { MESSAGE_SYNC }
