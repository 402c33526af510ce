/*
 * The phases a voice call moves through, from idle through joining and in-room to leaving.
 */
package com.lorvevik.launch.game

enum class VoiceCallPhase { IDLE, JOINING, IN_ROOM, LEAVING }
