/*
 * Maps an index to contentType(items[index]); an out-of-range index throws.
 */
package com.lorvevik.launch.ui

private class VoiceItemsContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
