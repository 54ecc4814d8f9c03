/*
 * An API result: Success holds a value, and Failure, a Response<Nothing>, fits any Response<T>.
 */
package com.sendbird.android.internal.utils

import com.sendbird.android.exception.SendbirdException

sealed class Response<out T> {
    class Success<T>(val value: T) : Response<T>()
    class Failure(val e: SendbirdException) : Response<Nothing>()
}
