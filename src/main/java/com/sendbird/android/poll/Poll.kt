/*
 * A poll by id and title, as gson reads it from a message's poll JSON.
 */
package com.sendbird.android.poll

class Poll(val id: Long, val title: String)
