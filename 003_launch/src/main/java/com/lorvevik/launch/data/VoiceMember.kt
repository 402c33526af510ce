/*
 * Holds one voice member's id and nickname as an immutable value.
 */
package com.lorvevik.launch.data

data class VoiceMember(
    val id: String,
    val nickname: String,
)
