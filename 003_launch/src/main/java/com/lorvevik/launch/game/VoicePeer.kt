/*
 * Pairs a VoiceMember with its connection status and a speaking flag, which defaults to false.
 */
package com.lorvevik.launch.game

import com.lorvevik.launch.data.VoiceMember

data class VoicePeer(
    val member: VoiceMember,
    val status: VoicePeerStatus,
    val speaking: Boolean = false,
)
