/*
 * Immutable snapshot of one voice call: its phase, target, own member, speaking and peer state,
 * mute and deafen flags, audio devices, relay availability and a message. The defaults describe an
 * idle call with no target.
 */
package com.lorvevik.launch.game

import com.lorvevik.launch.data.VoiceMember
import com.lorvevik.launch.data.VoiceTarget

data class VoiceCallState(
    val phase: VoiceCallPhase = VoiceCallPhase.IDLE,
    val target: VoiceTarget? = null,
    val self: VoiceMember? = null,
    val localSpeaking: Boolean = false,
    val peers: List<VoicePeer> = emptyList(),
    val muted: Boolean = false,
    val deafened: Boolean = false,
    val audio: VoiceAudioState = VoiceAudioState(),
    val relayAvailable: Boolean = false,
    val message: String? = null,
)
