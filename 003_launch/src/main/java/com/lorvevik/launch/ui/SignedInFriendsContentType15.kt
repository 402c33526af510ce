/*
 * Looks up an item's content type by its index in the wrapped list.
 */
package com.lorvevik.launch.ui

private class SignedInFriendsContentType15(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
