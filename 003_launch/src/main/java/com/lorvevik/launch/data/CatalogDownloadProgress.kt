/*
 * Reports download progress in bytes, optionally flagged as the verifying phase.
 */
package com.lorvevik.launch.data

data class CatalogDownloadProgress(
    val bytes: Long,
    val totalBytes: Long,
    val verifying: Boolean = false,
) {
    /**
     * Integer share of totalBytes, clamped to 0..100; 512 of 1024 bytes gives 50.
     */
    val percent: Int
        get() = if (totalBytes <= 0L) 0 else (bytes * 100L / totalBytes).toInt().coerceIn(0, 100)
}
