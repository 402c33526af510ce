/*
 * Library file identified by its name, with its size in bytes.
 */
package com.lorvevik.launch.data

internal data class LibraryEntry(val name: String, val sizeBytes: Long)
