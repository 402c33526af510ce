/*
 * Maps a list index to a content type by applying factory to that item.
 */
package com.lorvevik.launch.ui

class ItemContentTypeAt<T>(
    private val factory: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = factory(items[index])
}
