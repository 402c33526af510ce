/*
 * Maps a list index to its friend's key through the given per-friend function.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialFriend

private class SignedInFriendKey(
    private val key: (SocialFriend) -> Any,
    private val items: List<SocialFriend>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
