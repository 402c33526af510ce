/*
 * Library file identified by its name, with its size in bytes.
 */
package com.lorvevik.launch.data

data class LibraryEntry(val name: String, val sizeBytes: Long)
