/*
 * Bundles a room's member list with the ICE servers listed for it.
 */
package com.lorvevik.launch.data

data class VoiceRoom(
    val members: List<VoiceMember>,
    val iceServers: List<VoiceIceServer>,
)
