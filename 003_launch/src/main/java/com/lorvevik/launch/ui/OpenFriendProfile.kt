/*
 * Wraps opening a friend's profile in a no-argument callable, so the friend's id and nickname are
 * carried along to openProfile.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialFriend

/** Opens the profile of the given friend. */
private class OpenFriendProfile(
    private val friend: SocialFriend,
    private val profile: MutableState<SocialProfileSelection?>
) : () -> Unit {
    override fun invoke() =
        openProfile(profile, friend.userId, friend.nickname)
}
