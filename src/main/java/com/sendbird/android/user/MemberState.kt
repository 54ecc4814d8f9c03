/*
 * A user's standing in a channel: not a member, invited or joined.
 */
package com.sendbird.android.user

enum class MemberState { NONE, INVITED, JOINED }
