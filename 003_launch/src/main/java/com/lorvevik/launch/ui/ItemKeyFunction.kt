/*
 * Turns an item-based key function into an index-based one by reading the item at that index.
 */
package com.lorvevik.launch.ui

private class ItemKeyFunction(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
