/*
 * Plain Exception subclass that carries only a message string.
 */
package com.lorvevik.launch.game

class VoiceAudioFailure(message:String):Exception(message)
