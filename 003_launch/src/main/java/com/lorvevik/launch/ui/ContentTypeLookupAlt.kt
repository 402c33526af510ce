/*
 * Identical to ContentTypeLookup: it resolves an index to its entry, then applies the content-type
 * function.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.LibraryDisplayEntry

class ContentTypeLookupAlt(
    private val contentType: (LibraryDisplayEntry) -> Any,
    private val items: List<LibraryDisplayEntry>
) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
