/*
 * Renders one friend row in a lazy list. The friend at the index supplies the user id, nickname
 * and presence label to a player row. That row's profile action and friend controls share the
 * screen's profile, conversation, remove and block states.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.SocialFriend

@Composable
private fun LazyItemScope.SignedInFriendItem(
    index: Int,
    items: List<SocialFriend>,
    accountApi: AccountApi,
    profile: MutableState<SocialProfile?>,
    action: SocialAction?,
    conversation: MutableState<SocialConversation?>,
    removeFriend: MutableState<SocialFriend?>,
    blockFriend: MutableState<SocialFriend?>
) {
    val friend = items[index]
    // Keyed on the friend, so the profile action is rebuilt only when this row's friend changes,
    // not on every recomposition.
    val onOpenProfile = remember(friend) {
        FriendProfileAction(friend, profile)
    }

    SocialPlayerListRow(
        accountApi = accountApi,
        userId = friend.userId,
        nickname = friend.nickname,
        meta = friend.presence.label,
        onOpenProfile = onOpenProfile
    ) {
        SignedInFriendContent(
            friend = friend,
            action = action,
            conversation = conversation,
            removeFriend = removeFriend,
            blockFriend = blockFriend
        )
    }
}
