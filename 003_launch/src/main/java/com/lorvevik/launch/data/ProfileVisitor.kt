/*
 * Holds a visitor's user id, nickname and an optional visit timestamp.
 */
package com.lorvevik.launch.data

data class ProfileVisitor(
    val userId: String,
    val nickname: String,
    val visitedAt: Long?,
)
