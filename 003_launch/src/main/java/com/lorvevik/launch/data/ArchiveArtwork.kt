/*
 * Reads icon artwork out of a zip archive on disk, but only while the file still matches the size
 * and modification time recorded when this value was made. Candidate entry names come from
 * mod-declared icon paths for mods, then conventional icon paths. Each candidate is validated,
 * read with a size cap and handed to the caller's decoder. The first non-null decode wins. I/O and
 * security errors both end in null.
 */
package com.lorvevik.launch.data

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.zip.ZipFile

/**
 * Archives listing more entries than this are skipped without reading any entry.
 */
internal const val MAX_ARCHIVE_ENTRIES = 16 * 1024

data class ArchiveArtwork(
    val file: File,
    val kind: ContentKind,
    val sizeBytes: Long,
    val modifiedAt: Long? = null,
) {
    // Decodes the first usable icon found in the archive, or null if the file changed or has none.
    fun <T : Any> read(decode: (ByteArray) -> T?): T? {
        try {
            val path = file.toPath()
            // A symlink, a directory or a size change since recording means the file is not the
            // one described, so nothing is read.
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || file.length() != sizeBytes) return null
            if (modifiedAt != null && file.lastModified() != modifiedAt) return null
            return ZipFile(file).use { zip ->
                if (zip.size() > MAX_ARCHIVE_ENTRIES) return null
                val candidates = (if (kind == ContentKind.MODS) zip.modIconPaths() else emptyList()).asSequence() +
                    zip.conventionalIconPaths(kind)
                // The sequence is lazy and deduplicated, so the search stops at the first
                // decodable entry and never reads the same name twice.
                candidates.distinct().firstNotNullOfOrNull { name ->
                    val source = if (validArtworkPath(name)) {
                        // Caps each entry read at 1 MiB.
                        zip.readArtworkEntry(name, 1_048_576L)
                    } else {
                        null
                    }
                    source?.let(decode)
                }
            }
        } catch (_: IOException) {
            return null
        } catch (_: SecurityException) {
            return null
        }
    }
}
