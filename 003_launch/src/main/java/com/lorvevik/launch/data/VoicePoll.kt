/*
 * Bundles a member list with a list of incoming signals in one value.
 */
package com.lorvevik.launch.data

data class VoicePoll(
    val members: List<VoiceMember>,
    val signals: List<VoiceIncomingSignal>,
)
