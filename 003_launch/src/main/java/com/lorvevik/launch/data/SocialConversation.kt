/*
 * A chat: a friend's direct messages or a group's, by the friend's user id or the group id.
 */
package com.lorvevik.launch.data

data class SocialConversation(
    val id: String,
    val name: String,
    val isGroup: Boolean,
)
