/*
 * Who a voice call is with: a friend (a direct call) or a group. label is the name the call shows.
 */
package com.lorvevik.launch.data

sealed class VoiceTarget {
    abstract val id: String
    abstract val label: String

    data class Friend(override val id: String, val nickname: String) : VoiceTarget() {
        override val label get() = nickname
    }

    data class Group(override val id: String, val name: String) : VoiceTarget() {
        override val label get() = name
    }
}
