/*
 * Checks whether a catalog file is already in the content library by matching its size and content
 * digest against each stored entry of that kind. It also rejects downloads whose name clashes with
 * a stored entry. Per-kind listings and computed digests are cached for the object's lifetime, so
 * name checks only see kinds already looked up.
 */
package com.lorvevik.launch.data

import java.io.OutputStream
import java.security.MessageDigest

internal class InstalledCatalogFiles(private val store: ContentLibraryStore) {
    private val entries = mutableMapOf<ContentKind, List<LibraryEntry>>()
    private val hashes = mutableMapOf<Triple<ContentKind, String, ContentHash>, String>()

    fun contains(kind: ContentKind, file: CatalogFile): Boolean =
        matchingName(kind, file) != null

    /**
     * Size is compared first, so only entries of the same size are exported and hashed. Returns
     * the first match's name, or null.
     */
    fun matchingName(kind: ContentKind, file: CatalogFile): String? =
        entries.getOrPut(kind) { store.list(kind) }.firstOrNull { entry ->
            entry.sizeBytes == file.verification.size &&
                digest(kind, entry.name, file.verification.hash)
                    .equals(file.verification.hex, ignoreCase = true)
        }?.name

    /**
     * Reads only listings cached by earlier lookups, so a kind never passed to matchingName has no
     * entries and raises nothing.
     */
    fun checkNames(downloads: List<CatalogDownload>) {
        downloads.forEach { (kind, file) ->
            val conflict = entries[kind].orEmpty().any { entry ->
                entry.name.equals(file.name, ignoreCase = true)
            }
            if (conflict) {
                throw ContentLibraryException(
                    "Kütüphanede farklı içeriğe sahip aynı adlı dosya var: ${file.name}."
                )
            }
        }
    }

    private fun digest(kind: ContentKind, name: String, hash: ContentHash): String =
        hashes.getOrPut(Triple(kind, name, hash)) {
            val digest = MessageDigest.getInstance(hash.algorithm)
            // The exported bytes are fed straight into the digest.
            store.exportFile(kind, name) {
                object : OutputStream() {
                    override fun write(value: Int) {
                        digest.update(value.toByte())
                    }

                    override fun write(bytes: ByteArray, offset: Int, length: Int) {
                        digest.update(bytes, offset, length)
                    }
                }
            }
            // Lowercase hex, two characters per byte: byte -1 masks to 255 and prints ff, and byte
            // 10 prints 0a.
            digest.digest().joinToString(separator = "") { byte ->
                (byte.toInt() and 0xff).toString(16).padStart(2, '0')
            }
        }
}
