/*
 * Maps a list index to a key by applying factory to that item.
 */
package com.lorvevik.launch.ui

class ItemKeyAt<T, K : Any>(
    private val factory: (T) -> K,
    private val items: List<T>
) : (Int) -> K {
    override fun invoke(index: Int): K = factory(items[index])
}
