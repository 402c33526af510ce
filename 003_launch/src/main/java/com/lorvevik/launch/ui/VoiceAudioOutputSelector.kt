/*
 * Wraps a VoiceCall as a function that passes a nullable output id to selectOutput.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.game.VoiceCall

private class VoiceAudioOutputSelector(private val call: VoiceCall) : (Int?) -> Unit { override fun invoke(id: Int?) { call.selectOutput(id) } }
