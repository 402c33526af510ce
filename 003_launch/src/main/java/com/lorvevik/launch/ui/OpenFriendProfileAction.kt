/*
 * Function object that opens one friend's profile by passing its user id and nickname to
 * openProfile along with the shared selection state.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialFriend

internal class OpenFriendProfileAction(
    private val friend: SocialFriend,
    private val profile: MutableState<SocialProfileSelection?>,
) : () -> Unit {
    override fun invoke() {
        openProfile(profile, friend.userId, friend.nickname)
    }
}
