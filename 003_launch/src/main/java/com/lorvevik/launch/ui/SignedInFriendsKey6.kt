/*
 * Gives the key for the item at an index of the wrapped list.
 */
package com.lorvevik.launch.ui

private class SignedInFriendsKey6(private val key: Function1<Any, Any>, private val items: List<Any>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
