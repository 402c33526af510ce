/*
 * Resolves an item's key from its index in the wrapped list.
 */
package com.lorvevik.launch.ui

private class SignedInFriendsKey2(private val key: Function1<Any, Any>, private val items: List<Any>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
