/*
 * Minimal immutable pairing of a user id with a display nickname.
 */
package com.lorvevik.launch.data

data class SocialPeer(
    val userId: String,
    val nickname: String
)
