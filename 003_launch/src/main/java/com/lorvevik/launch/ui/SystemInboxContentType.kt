/*
 * Adapts a per-item content-type function into an index lookup over a fixed list.
 */
package com.lorvevik.launch.ui

// Resolves the content type of the item at the given index
class SystemInboxContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
