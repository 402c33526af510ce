/*
 * Opens a discovery user's profile by passing that user's id, which may be null, and nickname to
 * the callback.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialDiscoveryUser

private class DiscoveryProfileAction(
    private val onProfile: (userId: String?, nickname: String) -> Unit,
    private val user: SocialDiscoveryUser
) : () -> Unit {
    override fun invoke() {
        onProfile(user.userId, user.nickname)
    }
}
