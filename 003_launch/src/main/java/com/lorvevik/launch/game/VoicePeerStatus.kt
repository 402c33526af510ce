/*
 * Lists the four connection states that a VoicePeer can hold.
 */
package com.lorvevik.launch.game

internal enum class VoicePeerStatus {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED,
}
