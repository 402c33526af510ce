/*
 * Keeps a persistent record of files whose contents were hashed and matched, so later checks can
 * skip rehashing while the file's stamp is unchanged. matches checks a file in place, and install
 * verifies a partial download before moving it over the target. Both record a receipt keyed by
 * path, made of the checksum and the stamp seen when the hash succeeded. A later call trusts the
 * receipt only if a fresh stamp equals it exactly. Receipts are loaded once at construction, and
 * save writes them back only after a change.
 */
package com.lorvevik.launch.game

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.text.toHexString
import kotlinx.coroutines.ensureActive

/** Remembers files whose bytes were hashed locally. Manifest metadata alone is never accepted as proof. */
internal class VerifiedFileCache(
    private val receiptFile: File,
    private val stat: (File) -> FileStamp?,
) {
    private data class Receipt(val checksum: String, val stamp: FileStamp)

    /**
     * Filled from the receipt file when the object is built, so receiptFile is read in the
     * constructor.
     */
    private val receipts = ConcurrentHashMap<String, Receipt>(load())

    /**
     * Set whenever a receipt is added, changed or dropped, and checked by save to skip writing
     * when nothing changed.
     */
    private val dirty = AtomicBoolean()

    suspend fun matches(file: File, expected: ExpectedFile): Boolean {
        coroutineContext.ensureActive()
        val before = stat(file)
        if (before != null && expected.accepts(before)) {
            val known = Receipt(expected.checksum, before)
            // A stamp with inode 0 never uses a receipt and is never recorded, so such files are
            // rehashed on every call.
            if (before.inode != 0L && receipts[file.path] == known) return true
            if (verify(file, expected, before)) {
                if (before.inode != 0L) remember(file, known)
                return true
            }
        }
        /**
         * Any failure drops a stale receipt, so a file that later changes back is hashed again.
         */
        if (receipts.remove(file.path) != null) dirty.set(true)
        return false
    }

    suspend fun install(partial: File, target: File, expected: ExpectedFile): Boolean {
        val stamp = stat(partial) ?: return false
        if (!expected.accepts(stamp) || !verify(partial, expected, stamp)) return false
        // Checked before the move so a cancelled caller does not replace the target.
        coroutineContext.ensureActive()
        Files.move(partial.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        val installed = stat(target)
        // If the stat after the rename does not confirm the same file, the target is checked again
        // through matches, which hashes it.
        if (installed != null && stamp.sameFileAfterRename(installed)) {
            remember(target, Receipt(expected.checksum, installed))
            return true
        }
        return matches(target, expected)
    }

    /**
     * Hashes the file in 64 KiB chunks and checks for cancellation before each read. It also
     * requires a second stat to equal the stamp taken before hashing, so a file written during the
     * read fails.
     */
    @OptIn(ExperimentalStdlibApi::class)
    private suspend fun verify(file: File, expected: ExpectedFile, before: FileStamp): Boolean {
        val digest = MessageDigest.getInstance(expected.algorithm)
        val context = coroutineContext
        try {
            context.ensureActive()
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    context.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
        } catch (_: IOException) {
            // Rethrows a pending cancellation rather than turning it into a plain false.
            context.ensureActive()
            return false
        }
        return digest.digest().toHexString() == expected.hash && stat(file) == before
    }

    private fun remember(file: File, receipt: Receipt) {
        // put returns the previous receipt, so an identical re-record leaves dirty unset.
        if (receipts.put(file.path, receipt) != receipt) dirty.set(true)
    }

    /**
     * Write errors are swallowed, so the cache stays usable in memory.
     */
    fun save() {
        if (!dirty.get()) return
        try {
            writeReceiptAtomically(receiptFile) { output ->
                output.writeInt(FORMAT)
                output.writeInt(receipts.size)
                receipts.forEach { (path, receipt) ->
                    output.writeUTF(path)
                    output.writeUTF(receipt.checksum)
                    output.writeStamp(receipt.stamp)
                }
            }
        } catch (_: IOException) {
        }
    }

    /**
     * A wrong format, a count outside 0..100000, trailing bytes or any IOException yields an empty
     * map, so every file gets rehashed.
     */
    private fun load(): Map<String, Receipt> = try {
        DataInputStream(receiptFile.inputStream().buffered()).use { input ->
            if (input.readInt() != FORMAT) return@use emptyMap()
            val count = input.readInt()
            if (count !in 0..100_000) return@use emptyMap()
            HashMap<String, Receipt>(count).apply {
                repeat(count) {
                    put(input.readUTF(), Receipt(input.readUTF(), input.readStamp()))
                }
            }.takeIf { input.read() == -1 }.orEmpty()
        }
    } catch (_: IOException) {
        emptyMap()
    }

    companion object {
        private const val FORMAT = 1
    }
}

/**
 * Reads the five longs in the order writeStamp writes them.
 */
internal fun DataInputStream.readStamp() = FileStamp(readLong(), readLong(), readLong(), readLong(), readLong())

internal fun DataOutputStream.writeStamp(stamp: FileStamp) {
    writeLong(stamp.size)
    writeLong(stamp.modifiedNanos)
    writeLong(stamp.changedNanos)
    writeLong(stamp.device)
    writeLong(stamp.inode)
}

private inline fun writeReceiptAtomically(file: File, write: (DataOutputStream) -> Unit) {
    val directory = file.parentFile!!
    // The temporary file is created beside the target so the atomic move stays within one
    // directory.
    val temporary = Files.createTempFile(directory.toPath(), file.name, ".tmp")
    try {
        DataOutputStream(Files.newOutputStream(temporary).buffered()).use(write)
        Files.move(temporary, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } finally {
        // Removes the temporary file if writing or moving failed; after a successful move it is
        // already gone.
        Files.deleteIfExists(temporary)
    }
}
