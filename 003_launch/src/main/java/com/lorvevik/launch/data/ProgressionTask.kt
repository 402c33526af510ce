/*
 * One task from a progression reply: id, xp value and completion flag.
 */
package com.lorvevik.launch.data

internal data class ProgressionTask(
    val id: String,
    val xp: Int,
    val completed: Boolean,
)
