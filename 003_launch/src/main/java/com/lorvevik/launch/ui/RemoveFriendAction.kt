/*
 * Function object that marks one friend as pending removal by storing it in shared state; it
 * removes nothing itself.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialFriend

internal class RemoveFriendAction(
    private val friend: SocialFriend,
    private val removeFriend: MutableState<SocialFriend?>,
) : () -> Unit {
    override fun invoke() {
        removeFriend.value = friend
    }
}
