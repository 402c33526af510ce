/*
 * Pairs an invitation id with the friend it targets, as immutable data.
 */
package com.lorvevik.launch.data

data class VoiceInvitation(
    val id: String,
    val friend: VoiceTarget.Friend,
)
