/*
 * Writes and checks a marker file that shows an unpacked archive is still intact. record writes
 * the archive hash and then each essential file's path and stamp from the injected stat function.
 * matches rereads them in the same order, and both treat a null or zero-size stamp as a missing
 * file.
 */
package com.lorvevik.launch.game

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class RuntimeReceipt(
    private val marker: File,
    private val stat: (File) -> FileStamp?,
) {
    // The marker holds the archive hash, then the path and stamp of every essential file.
    fun matches(archiveHash: String, essentialFiles: List<File>): Boolean {
        // An empty list never matches, in line with record, which refuses to write one.
        if (essentialFiles.isEmpty()) return false
        return try {
            DataInputStream(marker.inputStream().buffered(8 * 1024)).use { input ->
                if (input.readUTF() != archiveHash) return false
                for (file in essentialFiles) {
                    // Entries are compared in list order, so the list must be in the same order as
                    // when it was recorded.
                    val expected = stat(file) ?: return false
                    if (
                        expected.size <= 0L ||
                        input.readUTF() != file.path ||
                        input.readStamp() != expected) {
                        return false
                    }
                }
                // Trailing bytes mean the marker listed more files, so only an exact end of stream
                // counts as a match.
                input.read() == -1
            }
        } catch (e: IOException) {
            // A missing, truncated or malformed marker counts as a mismatch, not an error.
            false
        }
    }

    @Throws(IOException::class)
    fun record(archiveHash: String, essentialFiles: List<File>) {
        check(essentialFiles.isNotEmpty()) { "Java 21 kurulumu doğrulanamadı." }
        // The temporary file sits in the marker's own directory so the move can be atomic.
        val temporary = Files.createTempFile(
            marker.parentFile!!.toPath(),
            marker.name,
            ".tmp")
        try {
            DataOutputStream(Files.newOutputStream(temporary).buffered(8 * 1024)).use { output ->
                output.writeUTF(archiveHash)
                for (file in essentialFiles) {
                    // A missing or empty file throws IllegalStateException and leaves the old
                    // marker untouched.
                    val stamp = stat(file)?.takeIf { it.size > 0L }
                        ?: error("Java 21 dosyası eksik: ${file.name}")
                    output.writeUTF(file.path)
                    output.writeStamp(stamp)
                }
            }
            // Readers see either the old marker or the complete new one, never a partial write.
            Files.move(
                temporary,
                marker.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temporary path is already gone, so this only cleans up
            // after a failure.
            Files.deleteIfExists(temporary)
        }
    }
}
