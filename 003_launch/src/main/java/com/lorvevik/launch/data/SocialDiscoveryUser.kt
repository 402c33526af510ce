/*
 * A user found by name; userId is null for users known only through their invite key.
 */
package com.lorvevik.launch.data

data class SocialDiscoveryUser(
    val nickname: String,
    val userId: String?,
    val inviteKey: String?,
)
