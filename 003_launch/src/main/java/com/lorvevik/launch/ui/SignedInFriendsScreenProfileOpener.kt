/*
 * Adapts openProfile to a (userId, nickname) callback bound to the shared profile selection state.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState

internal class SignedInFriendsScreenProfileOpener(
    private val profile: MutableState<SocialProfileSelection?>,
) : (String?, String) -> Unit {
    override fun invoke(userId: String?, nickname: String) =
        openProfile(profile, userId, nickname)
}
