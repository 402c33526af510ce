/*
 * Draws a message button, then remove and block actions for one friend; each handler only writes shared
 * state that other code watches, so no request is sent from here.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialConversation
import com.lorvevik.launch.data.SocialFriend
import com.lorvevik.launch.data.SocialPeer

@Composable
internal fun SignedInFriendActions(
    friend: SocialFriend,
    action: SocialAction,
    conversation: MutableState<SocialConversation?>,
    removeFriend: MutableState<SocialFriend?>,
    blockFriend: MutableState<SocialPeer?>
) {
    PixelButton(
        onClick = {
            conversation.value =
                SocialConversation(friend.userId, friend.nickname, false)
        },
        content = { PixelLabel("Mesaj") }
    )
    // Remove and block are disabled while action.busy is true, but the message button above stays
    // enabled either way.
    FriendActions(
        removeLabel = "Arkadaşlıktan çıkar",
        enabled = !action.busy,
        onRemove = { removeFriend.value = friend },
        onBlock = {
            blockFriend.value =
                SocialPeer(friend.userId, friend.nickname)
        }
    )
}
