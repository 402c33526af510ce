/*
 * Immutable value for one listed member: user, nickname, presence and an owner flag.
 */
package com.lorvevik.launch.data

data class SocialMember(
    val userId: String,
    val nickname: String,
    val presence: SocialPresence,
    val isOwner: Boolean
)
