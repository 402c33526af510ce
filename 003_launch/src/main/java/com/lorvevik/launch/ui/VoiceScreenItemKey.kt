/*
 * Maps a list index to its item's key; out-of-range indexes throw.
 */
package com.lorvevik.launch.ui

class VoiceScreenItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
