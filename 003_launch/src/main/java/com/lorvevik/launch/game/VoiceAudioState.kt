/*
 * Snapshot of a call's audio devices: available inputs and outputs, preferred and active choices,
 * and any error; everything defaults to empty or null.
 */
package com.lorvevik.launch.game

data class VoiceAudioState(
    val inputs: List<VoiceAudioDevice> = emptyList(),
    val outputs: List<VoiceAudioDevice> = emptyList(),
    val preferredInput: Int? = null,
    val preferredOutput: Int? = null,
    val activeInput: String? = null,
    val activeOutput: String? = null,
    val error: String? = null,
)
