/*
 * Maps an index to its list item's key; an out-of-range index throws.
 */
package com.lorvevik.launch.ui

class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
