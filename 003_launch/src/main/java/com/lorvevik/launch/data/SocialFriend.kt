/*
 * Immutable value pairing a user and nickname with friendship status and current presence.
 */
package com.lorvevik.launch.data

data class SocialFriend(
    val userId: String,
    val nickname: String,
    val status: FriendshipStatus,
    val presence: SocialPresence
)
