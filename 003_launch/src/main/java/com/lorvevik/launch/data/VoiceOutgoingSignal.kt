/*
 * Addresses one VoiceSignal to the recipient whose identifier is held in to.
 */
package com.lorvevik.launch.data

data class VoiceOutgoingSignal(
    val to: String,
    val signal: VoiceSignal,
)
