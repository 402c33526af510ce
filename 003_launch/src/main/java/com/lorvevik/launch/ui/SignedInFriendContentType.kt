/*
 * Maps a list index to its friend's content type using the given per-friend function.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialFriend

private class SignedInFriendContentType(
    private val contentType: (SocialFriend) -> Any?,
    private val items: List<SocialFriend>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
