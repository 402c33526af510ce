package com.lorvevik.launch.data

/** A friend request held until it can be handled. */
data class DeferredFriendRequest(val requestKey: String, val nickname: String)
