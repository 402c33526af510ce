/*
 * Renders the friend at the given index as a player row that shows the avatar, nickname and
 * presence, with no status text. The profile action and the row actions get the caller's mutable
 * states for profile, conversation, removal and blocking, plus the social action. Those states
 * stay owned by the caller and are shared with the rest of the screen.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.SocialFriend

private class SignedInFriendsFriendContent4(
    private val items: List<SocialFriend>,
    private val accountApi: AccountApi,
    private val profile: MutableState<ProfileRequest?>,
    private val conversation: MutableState<Conversation?>,
    private val action: SocialAction,
    private val removeFriend: MutableState<SocialFriend?>,
    private val blockFriend: MutableState<SocialFriend?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val friend = items[index]
        SocialPlayerListRow(
            accountApi = accountApi,
            avatarId = friend.userId,
            nickname = friend.nickname,
            status = null,
            openProfile = remember(friend) { FriendProfileAction(friend, profile) },
            presence = friend.presence,
            actions = FriendRowActions(
                conversation = conversation,
                friend = friend,
                action = action,
                removeFriend = removeFriend,
                blockFriend = blockFriend
            )
        )
    }
}
