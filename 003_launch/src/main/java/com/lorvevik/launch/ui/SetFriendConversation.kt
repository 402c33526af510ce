/*
 * A no-argument callable that starts a direct conversation with the captured friend by writing a
 * new SocialConversation into shared state.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialConversation
import com.lorvevik.launch.data.SocialFriend

private class SetFriendConversation(
    private val friend: SocialFriend,
    private val conversation: MutableState<SocialConversation?>
) : () -> Unit {
    override fun invoke() =
        run { conversation.value = SocialConversation(friend.userId, friend.nickname, false) }
}
