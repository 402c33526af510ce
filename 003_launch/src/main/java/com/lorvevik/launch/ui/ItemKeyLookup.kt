/*
 * Turns a per-entry key function into an index-based one over a fixed list.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.LibraryDisplayEntry

class ItemKeyLookup(
    private val key: (LibraryDisplayEntry) -> Any,
    private val items: List<LibraryDisplayEntry>
) : (Int) -> Any {
    /**
     * An index outside the captured list throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
