/*
 * Function object that opens a chat with one friend by writing a new conversation for its user id
 * and nickname into shared state.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialConversation
import com.lorvevik.launch.data.SocialFriend

internal class SetConversationAction(
    private val friend: SocialFriend,
    private val conversation: MutableState<SocialConversation?>,
) : () -> Unit {
    override fun invoke() {
        // The assignment replaces any conversation already held, so the last friend clicked wins.
        conversation.value = SocialConversation(friend.userId, friend.nickname, false)
    }
}
