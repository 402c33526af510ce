/*
 * One signal received from exchange, tagged with its sequence number and sender id.
 */
package com.lorvevik.launch.data

data class VoiceIncomingSignal(val sequence: Long, val from: String, val signal: VoiceSignal)
