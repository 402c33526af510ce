/*
 * Click handler that hands the accept-and-reload work to the SocialAction, which runs the
 * suspending block.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialFriend
import kotlinx.coroutines.sync.Mutex

internal class AcceptFriendAction(
    private val action: SocialAction,
    private val directoryLock: Mutex,
    private val api: SocialApi,
    private val friend: SocialFriend,
    private val directory: MutableState<SocialDirectory?>,
    private val directoryError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Each click builds a fresh AcceptFriendAndReload from the stored dependencies, so no
        // state carries over between clicks.
        action.run { AcceptFriendAndReload(directoryLock, api, friend, directory, directoryError).invoke() }
    }
}
