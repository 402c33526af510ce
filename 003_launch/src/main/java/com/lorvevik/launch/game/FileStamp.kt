/*
 * Snapshots a file's size, timestamps and device/inode identity.
 */
package com.lorvevik.launch.game

data class FileStamp(
    val size: Long,
    val modifiedNanos: Long,
    val changedNanos: Long,
    val device: Long,
    val inode: Long
) {
    /**
     * An inode of 0 never matches, and change time is ignored.
     */
    fun sameFileAfterRename(other: FileStamp): Boolean =
        inode != 0L && device == other.device && inode == other.inode &&
                size == other.size && modifiedNanos == other.modifiedNanos
}
