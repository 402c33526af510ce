/*
 * Opens a profile for a deferred friend request by nickname alone.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.DeferredFriendRequest

internal class FriendProfileAction(
    private val request: DeferredFriendRequest,
    private val profile: MutableState<SocialProfileSelection?>
) : () -> Unit {
    /**
     * openProfile receives null as its second argument, and the request supplies only its
     * nickname.
     */
    override fun invoke() = openProfile(profile, null, request.nickname)
}
