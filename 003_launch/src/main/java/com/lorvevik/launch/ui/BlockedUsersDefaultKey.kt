/*
 * Returns null for any blocked peer, so every row shares one content type.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialPeer

// Default content type of the blocked users list items.
object BlockedUsersDefaultKey : (SocialPeer) -> Any? {
    override fun invoke(item: SocialPeer): Any? = null
}
