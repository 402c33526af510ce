/*
 * Maps a list index to its item's content type, possibly null.
 */
package com.lorvevik.launch.ui

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
