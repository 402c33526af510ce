/*
 * Function object that marks one friend as the pending block target by storing only its user id
 * and nickname as a peer in shared state.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialFriend
import com.lorvevik.launch.data.SocialPeer

internal class BlockFriendAction(
    private val friend: SocialFriend,
    private val blockFriend: MutableState<SocialPeer?>,
) : () -> Unit {
    override fun invoke() {
        blockFriend.value = SocialPeer(friend.userId, friend.nickname)
    }
}
