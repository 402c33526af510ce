/*
 * A server in the launcher's list. Pinned entries are main; a built-in entry without a host can't
 * be joined by address. Entries the user adds have a random id.
 */
package com.lorvevik.launch.data

data class ServerEntry(
    val id: String,
    val name: String,
    val host: String?,
    val port: Int = 25565,
    val main: Boolean = false,
    val builtIn: Boolean = false,
)
