/*
 * Turns a list index into the key of the blocked peer stored at that index.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialPeer

class BlockedUsersKeyMapper(
    private val key: (item: SocialPeer) -> Any,
    private val items: List<SocialPeer>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
