/*
 * Pairs an Android audio device id with the label shown for it.
 */
package com.lorvevik.launch.game

data class VoiceAudioDevice(val id:Int,val label:String)
