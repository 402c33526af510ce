/*
 * Identical to ItemKeyLookup: it maps an index to the key of the entry at that position.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.LibraryDisplayEntry

class ItemKeyLookupAlt(
    private val key: (LibraryDisplayEntry) -> Any,
    private val items: List<LibraryDisplayEntry>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
