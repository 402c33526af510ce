/*
 * Holds a byte size, a ContentHash and a hex string together as one value.
 */
package com.lorvevik.launch.data

data class DownloadVerification(
    val size: Long,
    val hash: ContentHash,
    val hex: String,
)
