/*
 * A callable that stores the captured friend in the shared blockFriend state, reduced to a
 * SocialPeer holding its id and nickname.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialFriend
import com.lorvevik.launch.data.SocialPeer

private class SetBlockFriend(
    private val friend: SocialFriend,
    private val blockFriend: MutableState<SocialPeer?>
) : () -> Unit {
    override fun invoke() =
        run { blockFriend.value = SocialPeer(friend.userId, friend.nickname) }
}
