/*
 * Pairs a library file entry with the title, catalog metadata and artwork shown for it.
 */
package com.lorvevik.launch.data

data class LibraryDisplayEntry(
    val file: LibraryEntry,
    val title: String,
    val version: String?,
    val modifiedAt: Long,
    val catalog: InstalledCatalogMetadata?,
    val managedCopy: Boolean,
    val artwork: ArchiveArtwork,
)
