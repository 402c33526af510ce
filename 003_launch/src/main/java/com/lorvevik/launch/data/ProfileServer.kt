/*
 * A server a player has played on, as a profile lists it.
 */
package com.lorvevik.launch.data

data class ProfileServer(
    val id: String,
    val name: String,
)
