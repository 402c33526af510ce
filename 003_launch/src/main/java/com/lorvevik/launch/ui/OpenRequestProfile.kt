/*
 * Wraps a deferred friend request as a no-argument callback that, when invoked, calls openProfile
 * with the shared profile state, null as the second argument, and the request's nickname.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.DeferredFriendRequest

internal class OpenRequestProfile(
    private val request: DeferredFriendRequest,
    private val profile: MutableState<SocialProfileSelection?>,
) : () -> Unit {
    override fun invoke() = openRequestProfile()

    private fun openRequestProfile() {
        openProfile(
            profile,
            null,
            request.nickname,
        )
    }
}
