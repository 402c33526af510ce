/*
 * Keeps a per-kind library of content archives under a content-library folder, with catalog
 * metadata stored beside each file. Imports stream into one temporary file, get checked for size,
 * hash, archive validity and managed mod ids, and only then move into place under their final
 * name. Listing, import, metadata, delete and export all run under one lock, so no call sees a
 * half-finished import or a file that is being deleted.
 */
package com.lorvevik.launch.data

import com.lorvevik.launch.game.ManagedMods
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

class ContentLibraryStore(filesDir: File) {
    private val root = File(filesDir, "content-library")

    fun list(kind: ContentKind): List<LibraryEntry> = synchronized(storageLock) {
        entries(directory(kind), kind).map { LibraryEntry(it.name, it.length()) }
    }

    fun listForDisplay(kind: ContentKind): List<LibraryDisplayEntry> = synchronized(storageLock) {
        entries(directory(kind), kind).mapNotNull { file ->
            val metadata = readCatalogMetadata(file)
            // Fabric metadata is read only for mods, so other kinds never have an internal id and
            // are never hidden or flagged.
            val fabric = if (kind == ContentKind.MODS) file.readFabricMetadata() else null
            val internalModId = fabric?.optString("id")
            // Mods whose id is in ManagedMods.internalIds are left out of the display list
            // entirely; ids in catalogModIds stay visible but are flagged as launcher
            // requirements.
            if (internalModId != null && internalModId in ManagedMods.internalIds) {
                null
            } else {
                val length = file.length()
                val lastModified = file.lastModified()
                val entry = LibraryEntry(file.name, length)
                // The title falls back from catalog metadata, to the Fabric name, to a name
                // derived from the file name, and blank Fabric values are skipped.
                LibraryDisplayEntry(
                    file = entry,
                    title = metadata?.title
                        ?: fabric?.catalogText("name", 160)?.takeIf(String::isNotBlank)
                        ?: displayFileName(file.name),
                    version = metadata?.version
                        ?: fabric?.catalogText("version", 160)?.takeIf(String::isNotBlank),
                    modifiedAt = lastModified,
                    catalog = metadata,
                    managedCopy = internalModId != null && internalModId in ManagedMods.catalogModIds,
                    artwork = ArchiveArtwork(file, kind, length, lastModified),
                )
            }
        }
    }

    fun importFile(kind: ContentKind, name: String, openSource: () -> InputStream) = importArchive(
        kind = kind,
        name = name,
        verification = null,
        catalog = null,
        onBytes = {},
        openSource = openSource,
    )

    fun importDownload(
        kind: ContentKind,
        name: String,
        verification: DownloadVerification,
        catalog: InstalledCatalogMetadata? = null,
        onBytes: (Long) -> Unit = {},
        openSource: () -> InputStream,
    ) = importArchive(kind, name, verification, catalog, onBytes, openSource)

    private fun importArchive(
        kind: ContentKind,
        name: String,
        verification: DownloadVerification?,
        catalog: InstalledCatalogMetadata?,
        onBytes: (Long) -> Unit,
        openSource: () -> InputStream,
    ) {
        // The name is checked before the lock is taken, so a bad name fails without creating any
        // directory.
        checkName(kind, name)
        // A single download may be at most 64 MiB.
        if (verification != null &&
            (verification.size !in 1..67_108_864L || !verification.hash.accepts(verification.hex))
        ) {
            throw ContentLibraryException("İndirme doğrulama bilgisi geçersiz.")
        }
        synchronized(storageLock) {
            val folder = directory(kind)
            val current = entries(folder, kind)
            val destination = File(folder, name)
            // The exact-path check also catches links and non-regular files that entries() filters
            // out, while the case-insensitive scan blocks names that differ only in case.
            if (destination.toPath().exists(LinkOption.NOFOLLOW_LINKS) ||
                current.any { it.name.equals(name, ignoreCase = true) }
            ) {
                throw ContentLibraryException("Bu adda bir dosya zaten kütüphanede var.")
            }
            val usedBytes = current.sumOf(File::length)
            // The whole library holds at most 256 MiB in 128 files.
            val availableBytes = 268_435_456L - usedBytes
            if (current.size >= 128 || availableBytes <= 0L) {
                throw ContentLibraryException("Kütüphane dolu. Yer açmak için bir dosya sil.")
            }
            if (verification != null && verification.size > availableBytes) {
                throw ContentLibraryException("Kütüphanede bu dosya için yeterli yer yok.")
            }
            // All imports share this one temporary name, which is safe only because the lock is
            // held; any leftover from an earlier failed import is removed first.
            val temporary = File(folder, ".import.part")
            temporary.toPath().deleteIfExists()
            try {
                val digest = verification?.let { MessageDigest.getInstance(it.hash.algorithm) }
                var copied = 0L
                // Progress is reset to zero before the source is opened, so a caller sees a fresh
                // count on every attempt.
                onBytes(0L)
                openSource().use { source ->
                    temporary.outputStream().use { output ->
                        val input = if (digest == null) source else DigestInputStream(source, digest)
                        copied = copyImport(
                            input,
                            output,
                            availableBytes,
                            verification?.size,
                            onBytes,
                        )
                        // Flushing to storage before validation and the move keeps a crash from
                        // leaving a renamed but incomplete file.
                        output.fd.sync()
                    }
                }
                if (verification != null && digest != null) {
                    val actualHex = digest.digest().joinToString("") {
                        (it.toInt() and 0xff).toString(16).padStart(2, '0')
                    }
                    if (copied != verification.size || !actualHex.equals(verification.hex, ignoreCase = true)) {
                        invalidDownload()
                    }
                }
                // Validation runs on the temporary copy, so a rejected archive never appears under
                // its final name.
                validateArchive(temporary, kind)
                if (kind == ContentKind.MODS) {
                    val fabricId = temporary.readFabricMetadata()
                        ?.optString("id")
                    if (fabricId != null &&
                        (fabricId in ManagedMods.internalIds || fabricId in ManagedMods.catalogModIds)
                    ) {
                        throw ContentLibraryException("Bu mod JozzLaunch tarafından yönetiliyor.")
                    }
                }
                val catalogFile = catalogMetadataFile(destination).toPath()
                // With no catalog data, any leftover metadata file for this name is removed so it
                // cannot be attached to the new file.
                if (catalog == null) {
                    catalogFile.deleteIfExists()
                } else {
                    // Metadata is written before the move and deleted again if the move fails, so
                    // no metadata file is left without its archive.
                    writeCatalogMetadata(destination, catalog)
                }
                try {
                    Files.move(
                        temporary.toPath(),
                        destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } catch (error: IOException) {
                    catalogFile.deleteIfExists()
                    throw error
                }
                Unit
            } finally {
                // After a successful move the temporary path is already gone and this does
                // nothing; after any failure it removes the partial copy.
                temporary.toPath().deleteIfExists()
            }
        }
    }

    fun rememberCatalogMetadata(
        kind: ContentKind,
        name: String,
        verification: DownloadVerification,
        metadata: InstalledCatalogMetadata,
    ) = synchronized(storageLock) {
        val destination = storedFile(kind, name)
        // Only a file with no catalog metadata yet is checked and updated, so an existing record
        // is never replaced.
        if (readCatalogMetadata(destination) == null) {
            // Size and hash of the stored file must match the verification before metadata is
            // attached to it.
            require(destination.length() == verification.size) { invalidDownload() }
            val digest = MessageDigest.getInstance(verification.hash.algorithm)
            destination.inputStream().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
            val actualHex = digest.digest().joinToString("") { "%02x".format(it) }
            require(actualHex.equals(verification.hex, ignoreCase = true)) { invalidDownload() }
            writeCatalogMetadata(destination, metadata)
        }
    }

    fun delete(kind: ContentKind, name: String) = synchronized(storageLock) {
        val file = storedFile(kind, name)
        // The metadata file is removed before the archive itself, and storedFile has already
        // confirmed the archive exists as a regular file.
        catalogMetadataFile(file).toPath().deleteIfExists()
        Files.delete(file.toPath())
    }

    /**
     * The lock is held for the whole copy, so an import or delete of the same library waits until
     * the export ends.
     */
    fun exportFile(kind: ContentKind, name: String, openDestination: () -> OutputStream): Unit = synchronized(storageLock) {
        storedFile(kind, name).inputStream().use { input ->
            openDestination().use { output -> input.copyTo(output) }
        }
    }

    private fun directory(kind: ContentKind): File {
        val folder = File(root, kind.folder)
        Files.createDirectories(root.toPath())
        // Both checks do not follow links, so a link in place of either folder is rejected rather
        // than used.
        if (!root.toPath().isDirectory(LinkOption.NOFOLLOW_LINKS)) {
            throw IOException("Invalid library directory")
        }
        Files.createDirectories(folder.toPath())
        if (!folder.toPath().isDirectory(LinkOption.NOFOLLOW_LINKS)) {
            throw IOException("Invalid content directory")
        }
        return folder
    }

    private fun entries(directory: File, kind: ContentKind): List<File> {
        // A null listing is turned into an IOException instead of being treated as an empty
        // library.
        return (directory.listFiles() ?: throw IOException("Cannot list content directory"))
            .filter {
                validContentFileName(kind, it.name) &&
                    it.toPath().isRegularFile(LinkOption.NOFOLLOW_LINKS)
            }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
    }

    private fun storedFile(kind: ContentKind, name: String): File {
        checkName(kind, name)
        val file = File(directory(kind), name)
        if (!file.toPath().isRegularFile(LinkOption.NOFOLLOW_LINKS)) {
            throw ContentLibraryException("Dosya artık kütüphanede bulunmuyor.")
        }
        return file
    }

    private companion object {
        /**
         * The lock lives in the companion object, so every instance in the process shares it, even
         * instances built over different folders.
         */
        val storageLock = Any()
    }
}
