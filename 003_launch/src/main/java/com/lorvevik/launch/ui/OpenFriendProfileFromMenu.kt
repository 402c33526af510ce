/*
 * A callable that opens the captured friend's profile through openProfile, passing the same id and
 * nickname as OpenFriendProfile does.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialFriend

private class OpenFriendProfileFromMenu(
    private val friend: SocialFriend,
    private val profile: MutableState<SocialProfileSelection?>
) : () -> Unit {
    override fun invoke() =
        openProfile(profile, friend.userId, friend.nickname)
}
