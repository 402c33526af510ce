/*
 * Content-type function that returns null for every friend passed in.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialFriend

private object SignedInFriendNullContentType : (SocialFriend) -> Any? {
    override fun invoke(value: SocialFriend) = null
}
