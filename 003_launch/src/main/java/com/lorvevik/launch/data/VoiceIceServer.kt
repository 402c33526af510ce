/*
 * Holds one ICE server's URLs and credentials as parsed by join.
 */
package com.lorvevik.launch.data

data class VoiceIceServer(
    val urls: List<String>,
    val username: String,
    val credential: String,
)
