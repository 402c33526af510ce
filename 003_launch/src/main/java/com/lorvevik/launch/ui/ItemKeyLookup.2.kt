/*
 * Maps a list index to the key of that item.
 */
package com.lorvevik.launch.ui

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
