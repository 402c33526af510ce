/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.lorvevik.launch.ui

private class SignedInFriendsKey14(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
