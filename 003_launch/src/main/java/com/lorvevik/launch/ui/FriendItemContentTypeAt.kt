/*
 * Turns an item-based content-type function into an index-based one by reading items[index]; nulls
 * pass through.
 */
package com.lorvevik.launch.ui

class FriendItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
