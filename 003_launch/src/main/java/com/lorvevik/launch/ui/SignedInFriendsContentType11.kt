/*
 * Adapts a per-item content type function into a lookup by index over a fixed list.
 */
package com.lorvevik.launch.ui

private class SignedInFriendsContentType11(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
