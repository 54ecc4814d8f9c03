/*
 * Where a message stands in sending; UserMessage defaults to SUCCEEDED.
 */
package com.sendbird.android.message

enum class SendingStatus { PENDING, FAILED, SUCCEEDED }
