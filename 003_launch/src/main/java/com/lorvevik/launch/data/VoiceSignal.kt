/*
 * Closed set of signal payloads: a description marked as offer or not, or a candidate carrying
 * sdp, mid and line.
 */
package com.lorvevik.launch.data

sealed interface VoiceSignal {
    data class Description(
        val offer: Boolean,
        val sdp: String,
    ) : VoiceSignal

    data class Candidate(
        val sdp: String,
        val mid: String,
        val line: Int,
    ) : VoiceSignal
}
