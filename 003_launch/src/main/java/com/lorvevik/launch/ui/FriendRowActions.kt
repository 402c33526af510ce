/*
 * Composable that lays out a friend row's buttons: a chat button, then the remove and block
 * actions, which are disabled while the social action is busy. Each click handler is remembered so
 * that recompositions reuse the same instance.
 */
package com.lorvevik.launch.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorvevik.launch.data.SocialConversation
import com.lorvevik.launch.data.SocialFriend
import com.lorvevik.launch.data.SocialPeer

@Composable
private fun FriendRowActions(
    conversation: MutableState<SocialConversation?>,
    friend: SocialFriend,
    action: SocialAction,
    removeFriend: MutableState<SocialFriend?>,
    blockFriend: MutableState<SocialPeer?>,
) {
    val openChat = remember(conversation, friend) { SetConversationAction(friend, conversation) }
    PixelButton(openChat) { Text("Sohbet et") }
    // Keyed only on friend, so passing a different removeFriend state object alone would keep the
    // cached action bound to the old one.
    val removeAction = remember(friend) { RemoveFriendAction(friend, removeFriend) }
    val blockAction = remember(friend) { BlockFriendAction(friend, blockFriend) }
    FriendActions("Arkadaşlıktan çıkar", action.busy.not(), removeAction, blockAction)
}
