/*
 * Gives the content type for the item at an index of the wrapped list.
 */
package com.lorvevik.launch.ui

private class SignedInFriendsContentType7(private val contentType: Function1<Any, Any?>, private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
