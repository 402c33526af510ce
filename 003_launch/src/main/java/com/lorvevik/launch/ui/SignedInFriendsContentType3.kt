/*
 * Resolves an item's content type from its index in the wrapped list.
 */
package com.lorvevik.launch.ui

private class SignedInFriendsContentType3(private val contentType: Function1<Any, Any?>, private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
