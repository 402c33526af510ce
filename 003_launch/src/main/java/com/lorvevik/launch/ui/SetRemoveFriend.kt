/*
 * A callable that marks the captured friend for removal by storing it in the shared removeFriend
 * state.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialFriend

private class SetRemoveFriend(
    private val friend: SocialFriend,
    private val removeFriend: MutableState<SocialFriend?>
) : () -> Unit {
    override fun invoke() =
        run { removeFriend.value = friend }
}
