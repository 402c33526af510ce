/*
 * Immutable value naming a group by id and recording its owner's user id.
 */
package com.lorvevik.launch.data

data class SocialGroup(
    val id: String,
    val name: String,
    val ownerId: String
)
