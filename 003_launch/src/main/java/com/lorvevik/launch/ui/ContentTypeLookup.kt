/*
 * Works like the key adapter but for content type, resolving each index through the captured list.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.LibraryDisplayEntry

class ContentTypeLookup(
    private val contentType: (LibraryDisplayEntry) -> Any,
    private val items: List<LibraryDisplayEntry>
) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
