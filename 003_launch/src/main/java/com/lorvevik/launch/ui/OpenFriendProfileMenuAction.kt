/*
 * Function object that opens a friend's profile from a menu by handing its user id and nickname to
 * openProfile with the shared selection state.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialFriend

internal class OpenFriendProfileMenuAction(
    private val friend: SocialFriend,
    private val profile: MutableState<SocialProfileSelection?>,
) : () -> Unit {
    override fun invoke() {
        openProfile(profile, friend.userId, friend.nickname)
    }
}
