/*
 * Voice session start and end events, each paired with its wire string.
 */
package com.lorvevik.launch.data

/**
 * The system events the client reports: voice session boundaries.
 */
enum class SocialSystemEvent(val wireValue: String) {
    VOICE_STARTED("voice_started"),
    VOICE_ENDED("voice_ended"),
    ;
}
