/*
 * Describes an expected file by lowercase hex digest and optional size; construction rejects
 * malformed digests.
 */
package com.lorvevik.launch.game

data class ExpectedFile(
    val hash: String,
    val size: Long = -1,
    val algorithm: String = "SHA-1"
) {
    val checksum: String

    init {
        val length = when (algorithm) {
            "SHA-1" -> 40
            "SHA-256" -> 64
            else -> error("Desteklenmeyen dosya doğrulama algoritması")
        }
        require(hash.length == length && hash.all { it in '0'..'9' || it in 'a'..'f' })
        checksum = "$algorithm:$hash"
    }

    /**
     * A negative size, the default, skips the size check.
     */
    fun accepts(stamp: FileStamp): Boolean =
        size < 0 || size == stamp.size
}
