/*
 * Invalid-arguments error that always carries its own fixed error code.
 */
package com.sendbird.android.exception

class SendbirdInvalidArgumentsException(message: String) : SendbirdException(message, 800110)
