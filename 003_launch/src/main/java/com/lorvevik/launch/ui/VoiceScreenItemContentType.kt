/*
 * Maps a list index to its item's content type, which may be null.
 */
package com.lorvevik.launch.ui

class VoiceScreenItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
