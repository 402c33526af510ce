/*
 * Lists the four connection states that a VoicePeer can hold.
 */
package com.lorvevik.launch.game

enum class VoicePeerStatus {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED,
}
